/*
 * Drives the keyboard through Host, with a fresh editor and service in each test. Keys are pressed
 * by code through the service's onKey. The tests then check the editor text, whether a composing
 * span remains, the layout shown and the three candidate boxes. The codes follow Android's
 * Keyboard constants: -1 is shift, -2 is mode change, -3 is cancel and -5 is delete. Code 10 is
 * enter, 32 is space, and -101 is the language switch key.
 */
package com.obmerio.hoodhood.services

import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
import android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import com.android.internal.infra.AndroidFuture
import com.android.internal.inputmethod.IInputMethodPrivilegedOperations
import com.obmerio.hoodhood.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.lang.reflect.Proxy
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeysTest {
    /**
     * The composing span start is negative when there is no composing region, so zero or more
     * means a word is still being composed.
     */
    private fun composing(host: Host) = BaseInputConnection.getComposingSpanStart(host.edit.text) >= 0

    /** The first key's label and the shift key's tell the layouts apart. */
    private fun layout(host: Host) = host.view.keyboard.keys.let { keys ->
        keys[0].label.toString() + keys.firstOrNull { it.codes[0] == -1 }?.label
    }

    @Test
    fun backspaceAndSwipeLeftShortenTheWordThenDeleteInTheEditor() {
        val host = Host()
        host.edit.setText("hi")
        host.edit.setSelection(2)
        // "ab" is composed after the committed "hi", so each of the first two deletions takes a
        // letter from the word and the next ones delete in the editor.
        host.type("ab")
        host.press(-5)
        assertEquals("hia", host.text)
        host.service.swipeLeft()
        assertEquals("hi", host.text)
        host.press(-5)
        assertEquals("h", host.text)
        host.service.swipeLeft()
        // The second swipe acts on the editor itself, and its effect shows only after the main
        // looper runs.
        host.idle()
        assertEquals("", host.text)
    }

    @Test
    fun enterReadsAndPerformsTheEditorsAction() {
        val host = Host(imeOptions = EditorInfo.IME_ACTION_SEND)
        var action = 0
        host.edit.setOnEditorActionListener { _, id, _ -> action = id; true }
        // SEND in the editor's options relabels the enter key through setImeOptions before any key
        // is pressed.
        assertEquals("Send", host.view.keyboard.keys.first { it.codes[0] == 10 }.label)
        host.press(10)
        assertEquals(EditorInfo.IME_ACTION_SEND, action)
    }

    @Test
    fun shiftGivesOneCapitalTwoPressesLockCapsAndSentencesStartShifted() {
        // Sentence capitalisation makes the keyboard start shifted, so the first letter typed is a
        // capital.
        val host = Host(TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_CAP_SENTENCES)
        assertTrue(host.view.isShifted)
        host.type("hi")
        host.press(-1)
        host.type("ab")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        host.press(-1)
        host.press(-1)
        host.type("cd")
        // One shift press capitalises only the next letter (A), while the pair of presses keeps
        // both C and D capital.
        assertEquals("HiAbCD", host.text)
    }

    @Test
    fun modeKeySwapsLettersAndSymbolsAndShiftTheShiftedSymbols() {
        val host = Host()
        // Each entry is the first key's label followed by the shift key's label, or "null" when
        // the layout has no key with code -1.
        val seen = listOf(-2, -1, -1, -2, -101, -101, -2, -1, -1, -2).map { host.press(it); layout(host) }
        // The first -101 press keeps the English letters and the second gives Arabic letters. Mode
        // change and shift then behave the same on the Arabic symbols, which have Arabic-Indic
        // digits.
        assertEquals(
            listOf("1#+=", "~?123", "1#+=", "qShift", "qShift", "ضnull", "١#+=", "~١٢٣", "١#+=", "ضnull"), seen
        )
    }

    @Test
    fun languageKeyCyclesEnglishWithoutSuggestionsArabicAndBack() {
        val host = Host()
        host.type("s")
        host.press(-101)
        // A wait of 0 is passed because in this mode the bar never changes, so typing doesn't
        // block. The composed "s" was committed by the switch, and "b" is committed at once.
        host.type("b", 0)
        assertFalse(composing(host))
        host.press(-101)
        // In Arabic, both onText and typed letters go straight into the editor, giving "sbلام"
        // with nothing composing.
        host.service.onText("لا")
        host.type("م", 0)
        assertEquals("sbلام", host.text)
        assertFalse(composing(host))
        host.press(-101)
        assertEquals("qShift", layout(host))
        host.type("b")
        // Back on English, suggestions return: "b" spells as ب.
        assertEquals(listOf("ب", "", ""), host.boxes())
    }

    @Test
    fun passwordLettersAreCommittedAtOnceWithoutSuggestionsUntilTheNextField() {
        val host = Host(TYPE_CLASS_TEXT or TYPE_TEXT_VARIATION_PASSWORD)
        // The wait is capped at 500 ms per key because a password field never updates the bar.
        host.type("ab", 500)
        assertEquals("ab", host.text)
        assertFalse(composing(host))
        assertEquals(listOf("", "", ""), host.boxes())
        host.edit.inputType = TYPE_CLASS_TEXT
        val info = EditorInfo()
        // Starting input again on the same view as a plain text field, as if on a new field,
        // brings suggestions back.
        host.method.startInput(host.edit.onCreateInputConnection(info), info)
        host.type("b")
        assertEquals(listOf("ب", "", ""), host.boxes())
    }

    @Test
    fun closeKeyCommitsTheWordAndHides() {
        val host = Host()
        // The system answers the keyboard's request to hide by hiding its window
        val operations = IInputMethodPrivilegedOperations::class.java
        // Every call on the proxy returns null. For hideMySoftInput it completes the future passed
        // as the last argument, when there is one, and hides the window.
        val system = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(operations)) { _, m, args ->
            if (m.name == "hideMySoftInput") {
                @Suppress("UNCHECKED_CAST") (args.last() as? AndroidFuture<Any?>)?.complete(null)
                host.service.hideWindow()
            }
            null
        }
        ReflectionHelpers.callInstanceMethod<Any>(
            ReflectionHelpers.getField(host.service, "mPrivOps"), "set",
            ClassParameter.from(operations, system)
        )
        host.type("ab")
        // Cancel commits the composed "ab" as typed and then asks the system to hide.
        host.press(-3)
        assertEquals("ab", host.text)
        assertFalse(composing(host))
        assertFalse(host.service.isInputViewShown)
    }

    @Test
    fun finishingInputAndMovingTheCursorDropTheComposedWord() {
        val host = Host()
        host.type("ab")
        host.edit.setSelection(0)
        // Reports the cursor moving from 2 to 0 while the composing region was 0 to 2. The word is
        // dropped, so "c" starts a new word before "ab".
        host.service.onUpdateSelection(2, 2, 0, 0, 0, 2)
        host.type("c")
        assertEquals("cab", host.text)
        host.method.unbindInput()
        assertEquals(listOf("", "", ""), host.boxes())
    }

    /**
     * LEGACY graphics lets the shadow canvas record each drawn text, which the hints lambda
     * collects.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    fun keyViewDrawsDigitHintsAndPreviewsOrdinaryKeysOnly() {
        val host = Host()
        val hints = {
            val canvas = shadowOf(Canvas().also { host.view.onDraw(it) })
            (0 until canvas.textHistoryCount).map { canvas.getDrawnTextEvent(it).text }
        }
        assertTrue(hints().containsAll(listOf("1", "0")))
        host.press(-101)
        // Two presses reach the Arabic letters, whose digit hints are Arabic-Indic.
        host.press(-101)
        assertTrue(hints().containsAll(listOf("١", "٠")))
        host.service.onPress('q'.code)
        assertTrue(host.view.isPreviewEnabled)
        host.service.onRelease('q'.code)
        assertFalse(host.view.isPreviewEnabled)
        // The space key, code 32, gets no preview, unlike a letter key.
        host.service.onPress(32)
        assertFalse(host.view.isPreviewEnabled)
    }

    @Test
    fun darkAndLightLooksColourTheKeyboardView() {
        val host = Host()
        host.service.goDark()
        val colour = { (host.view.background as ColorDrawable).color }
        assertEquals(host.service.getColor(R.color.keyboard_dark), colour())
        host.service.goLight()
        assertEquals(host.service.getColor(R.color.keyboard_light), colour())
    }
}
