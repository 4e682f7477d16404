package com.obmerio.hoodhood.services

import android.widget.TextView
import com.obmerio.hoodhood.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SuggestionTest {
    private val host = Host()

    @Test
    fun typedWordShowsItsSpellingsInTheThreeBoxes() {
        host.type("madrasa")
        assertEquals(listOf("مادراسا", "مدرسا", "مدرسة"), host.boxes())
    }

    @Test
    fun spaceTapAndSwipeRightCommitASuggestion() {
        host.type("madrasa ")
        assertEquals("مادراسا ", host.text)
        host.type("madrasa")
        host.bar.findViewById<TextView>(R.id.second_prediction).performClick()
        assertEquals("مادراسا مدرسا", host.text)
        host.type(" salam")
        host.service.swipeRight()
        assertEquals("مادراسا مدرسا سالام", host.text)
    }

    @Test
    fun wordWithNothingToSpellLeavesTheBarAsItWas() {
        host.bar.setSuggestions(listOf("ب", "ت", "ث"))
        host.type("x")
        assertEquals(listOf("ب", "ت", "ث"), host.boxes())
    }

    @Test
    fun fewerSpellingsLeaveTheOtherBoxesBlank() {
        host.type("salam")
        assertEquals(listOf("سالام", "سلم", ""), host.boxes())
    }
}
