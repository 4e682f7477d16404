package com.obmerio.hoodhood.services

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: `mvn -q test -Dtest=KeyboardRun -Dtext="salam 3alaykum"` types the text on the keyboard
 * in its host, each word followed by a space, and prints each word's suggestions and the editor's text.
 */
@RunWith(RobolectricTestRunner::class)
class KeyboardRun {
    @Test
    fun run() {
        val host = Host()
        // Two spaces in a row give an empty word: nothing is typed, its line still prints, and one
        // more space is typed.
        for (word in System.getProperty("text", "salam 3alaykum").split(" ")) {
            host.type(word)
            println("$word: ${host.boxes().filter { it.isNotEmpty() }.joinToString(" | ")}")
            host.type(" ")
        }
        println("Text: ${host.text}")
    }
}
