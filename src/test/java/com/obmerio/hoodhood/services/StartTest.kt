/*
 * Checks the state on start and the parts that can be built on their own. Host comes up on the
 * English letters with an empty candidate bar, and the Pop activity sizes its window from the
 * display. A LatinKeyboard parsed from qwerty_en is used directly to test the language key's width
 * and the enter label.
 */
package com.obmerio.hoodhood.services

import android.util.DisplayMetrics
import android.view.inputmethod.EditorInfo
import com.obmerio.hoodhood.Pop
import com.obmerio.hoodhood.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsOnAnEditorWithTheEnglishLayoutAndTheCandidateBar() {
        val host = Host()
        val labels = host.view.keyboard.keys.map { it.label?.toString() }
        assertTrue(labels.containsAll(listOf("q", "p", "a", "l", "z", "m")))
        assertTrue(host.service.isInputViewShown)
        assertEquals(listOf("", "", ""), host.boxes())
    }

    @Test
    fun popOpensAtThreeQuartersOfTheDisplay() {
        val pop = Robolectric.buildActivity(Pop::class.java).setup().get()
        val display = DisplayMetrics()
        pop.windowManager.defaultDisplay.getMetrics(display)
        // The width and height are truncated toward zero, so a 1080-pixel width gives 810.
        assertEquals((display.widthPixels * .75).toInt(), pop.window.attributes.width)
        assertEquals((display.heightPixels * .75).toInt(), pop.window.attributes.height)
    }

    /**
     * JUnit makes a new instance for each test, so each test starts from the parsed widths and
     * labels.
     */
    private val keyboard = LatinKeyboard(RuntimeEnvironment.getApplication(), R.layout.qwerty_en)
    /**
     * Finds the first key whose first code matches, and throws if there is none.
     */
    private fun key(code: Int) = keyboard.keys.first { it.codes[0] == code }

    @Test
    fun hiddenLanguageKeyGivesItsRoomToTheModeKeyUntilShownAgain() {
        // The widths are read before any change, so the later checks compare against the parsed
        // values.
        val modeWidth = key(-2).width
        val languageWidth = key(-101).width
        keyboard.setLanguageSwitchKeyVisibility(false)
        assertEquals(modeWidth + languageWidth, key(-2).width)
        assertEquals(0, key(-101).width)
        keyboard.setLanguageSwitchKeyVisibility(true)
        assertEquals(modeWidth, key(-2).width)
        assertEquals(languageWidth, key(-101).width)
    }

    @Test
    fun enterLabelFollowsTheEditorAction() {
        val resources = RuntimeEnvironment.getApplication().resources
        keyboard.setImeOptions(resources, EditorInfo.IME_ACTION_GO)
        assertEquals("Go", key(10).label)
        keyboard.setImeOptions(resources, EditorInfo.IME_ACTION_UNSPECIFIED)
        // UNSPECIFIED has no case of its own, so it falls to the default Return label.
        assertEquals("Return", key(10).label)
    }
}
