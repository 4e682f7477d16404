/*
 * Types words through Host and checks the spellings that TransliterationServer returns in the
 * candidate bar and what gets committed. Each test gets its own Host. The server used is chosen by
 * the hoodhood.transliterator property, which the tests repoint.
 */
package com.obmerio.hoodhood.services

import android.widget.TextView
import com.obmerio.hoodhood.R
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class SuggestionTest {
    private val host = Host()

    @Test
    fun typedWordShowsItsSpellingsInTheThreeBoxes() {
        host.type("madrasa")
        // The three boxes show "madrasa" with every vowel written, then with its inner vowels
        // dropped, then that spelling with the final a written as ة.
        assertEquals(listOf("مادراسا", "مدرسا", "مدرسة"), host.boxes())
    }

    @Test
    fun spaceTapAndSwipeRightCommitASuggestionBeforeTheTextAfterTheCursor() {
        host.edit.setText("!")
        host.edit.setSelection(0)
        host.type("madrasa ")
        // The space commits the first spelling before the "!" that follows the cursor.
        assertEquals("مادراسا !", host.text)
        host.type("madrasa")
        host.bar.findViewById<TextView>(R.id.second_prediction).performClick()
        assertEquals("مادراسا مدرسا!", host.text)
        host.type(" salam")
        host.service.swipeRight()
        // The swipe commits the first spelling, سالام, without a space of its own.
        assertEquals("مادراسا مدرسا سالام!", host.text)
    }

    @Test
    fun wordWithNothingToSpellOrNoAnswerClearsTheBarAndIsCommittedAsTyped() {
        // A separator before any answer has come
        host.service.onKey('x'.code, null)
        host.service.onKey(' '.code, null)
        // The bar is filled beforehand so that clearing it can be seen. The server finds no letter
        // for "x" and answers with none.
        host.bar.setSuggestions(listOf("ب", "ت", "ث"))
        host.type("x")
        assertEquals(listOf("", "", ""), host.boxes())
        // The server out of reach
        System.setProperty("hoodhood.transliterator", "http://127.0.0.1:1")
        host.bar.setSuggestions(listOf("ب", "ت", "ث"))
        host.type("ab")
        assertEquals(listOf("", "", ""), host.boxes())
        host.type(" ")
        // The first "x" is committed by the space. "xab" is then composed and committed as typed,
        // with the space.
        assertEquals("x xab ", host.text)
    }

    @Test
    fun lateSpellingOfAnEarlierWordIsNeitherShownNorCommitted() {
        // Port 0 takes a free loopback port. This server answers ب only after half a second.
        val slow = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        slow.createContext("/") {
            Thread.sleep(500)
            val body = "{\"r\":\"ب/0\"}".toByteArray()
            it.sendResponseHeaders(200, body.size.toLong())
            it.responseBody.use { out -> out.write(body) }
        }
        slow.start()
        System.setProperty("hoodhood.transliterator", "http://127.0.0.1:${slow.address.port}")
        host.press('s'.code)
        // Only the request for "s" goes to the slow server, and the later letters ask the usual
        // one.
        System.setProperty("hoodhood.transliterator", Host.stub.address())
        host.type("alam")
        // Leaves time for the late answer to arrive, so the check below shows it was ignored.
        Thread.sleep(1000)
        host.idle()
        assertEquals(listOf("سالام", "سلم", ""), host.boxes())
        host.type(" ")
        assertEquals("سالام ", host.text)
        slow.stop(0)
    }

    @Test
    fun fewerSpellingsLeaveTheOtherBoxesBlank() {
        host.type("salam")
        // "salam" ends in m, not a, so there is no ة spelling and the third box stays blank.
        assertEquals(listOf("سالام", "سلم", ""), host.boxes())
    }
}
