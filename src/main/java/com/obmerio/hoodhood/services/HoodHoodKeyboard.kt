package com.obmerio.hoodhood.services

import android.inputmethodservice.InputMethodService
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.os.IBinder
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import com.obmerio.hoodhood.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Soft keyboard with English and Arabic layouts that offers transliteration
 * suggestions for the word being composed.
 */
class HoodHoodKeyboard : InputMethodService(), KeyboardView.OnKeyboardActionListener {
    private val PROCESS_HARD_KEYS = true
    private var inputMethodManager: InputMethodManager? = null
    private var inputView: LatinKeyboardView? = null
    private var capsLock = false
    private var lastShiftTime: Long = 0
    private var lastDisplayWidth = 0
    private var qwertyEnKeyboard: LatinKeyboard? = null
    private var qwertyArKeyboard: LatinKeyboard? = null
    private var symbolsEnKeyboard: LatinKeyboard? = null
    private var symbolsArKeyboard: LatinKeyboard? = null
    private var shiftedSymbolsArKeyboard: LatinKeyboard? = null
    private var shiftedSymbolsEnKeyboard: LatinKeyboard? = null

    private val composing = StringBuilder()
    private var selectionMade = false
    private var predictionOn = true
    private var candidateView: CandidateView? = null

    private var metaState: Long = 0
    private lateinit var wordSeparators: Set<Char>
    private var transliterator: Transliterator = Transliterator()
    private var transliteration: Job? = null
    // Whether predictions were on before a password field turned them off; null outside password fields.
    private var predictionOnBeforePassword: Boolean? = null

    override fun onCreate() {
        super.onCreate()
        inputMethodManager =
            getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager

        wordSeparators = resources.getString(R.string.word_separators).toSet()
        inputView?.isPreviewEnabled = false
    }

    /**
     * This is the point where you can do all of your UI initialization.  It
     * is called after creation and any configuration change.
     */
    override fun onInitializeInterface() {
        if (qwertyEnKeyboard != null) {
            // Configuration changes can happen after the keyboard gets recreated,
            // so we need to be able to re-build the keyboards if the available
            // space has changed.
            val displayWidth = maxWidth
            // Rebuild only when the available width changed; on an unchanged width the existing
            // layouts are kept and the method returns early.
            if (displayWidth == lastDisplayWidth) return
            lastDisplayWidth = displayWidth
        }
        qwertyEnKeyboard = LatinKeyboard(this, R.layout.qwerty_en)
        qwertyArKeyboard = LatinKeyboard(this, R.layout.qwerty_ar)
        symbolsEnKeyboard = LatinKeyboard(this, R.layout.symbols_en)
        shiftedSymbolsEnKeyboard = LatinKeyboard(this, R.layout.symbols_shift_en)
        symbolsArKeyboard = LatinKeyboard(this, R.layout.symbols_ar)
        shiftedSymbolsArKeyboard = LatinKeyboard(this, R.layout.symbols_shift_ar)
    }

    /**
     * Called by the framework when your view for creating input needs to
     * be generated.  This will be called the first time your input method
     * is displayed, and every time it needs to be re-created such as due to
     * a configuration change.
     */
    override fun onCreateInputView(): View {
        inputView =
            layoutInflater.inflate(
                R.layout.input, null
            ) as LatinKeyboardView
        inputView!!.setOnKeyboardActionListener(this)
        setKeyboardLayout(qwertyEnKeyboard!!)
        updateShiftKeyState(currentInputEditorInfo)
        return inputView!!
    }

    private fun setKeyboardLayout(nextKeyboard: LatinKeyboard) {
        // The language switch key is shown only when the system says switching to the next input
        // method should be offered, which needs the window token.
        nextKeyboard.setLanguageSwitchKeyVisibility(
            inputMethodManager!!.shouldOfferSwitchingToNextInputMethod(
                token
            )
        )
        inputView!!.keyboard = nextKeyboard
    }

    /**
     * Null when the service window or its dialog window does not exist yet.
     */
    private val token: IBinder?
        get() {
            val dialog = window
            if (dialog != null) {
                val window = dialog.window
                if (window != null) {
                    return window.attributes.token
                }
            }
            return null
        }

    /**
     * Called by the framework when your view for showing candidates needs to
     * be generated, like [.onCreateInputView].
     */
    override fun onCreateCandidatesView(): View {
        val view = CandidateView(this)
        view.setService(this)
        candidateView = view
        return view
    }

    override fun onStartInput(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInput(attribute, restarting)

        // Shift state is kept when the same editor restarts input and cleared only for a new one.
        if (!restarting) {
            // Clear shift states.
            metaState = 0
        }

        // We are now going to initialize our state based on the type of
        // text being edited.
        when (attribute.inputType and InputType.TYPE_MASK_CLASS) {
            InputType.TYPE_CLASS_TEXT -> {
                // We now look for a few special variations of text that will
                // modify our behavior.
                val variation = attribute.inputType and InputType.TYPE_MASK_VARIATION
                // Predictions are turned off for password fields so typed text is not shown as
                // candidates, and given back as they were in the next text field.
                if (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
                    variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                ) {
                    // Do not display predictions / what the user is typing
                    // when they are entering a password
                    predictionOnBeforePassword = predictionOnBeforePassword ?: predictionOn
                    predictionOn = false
                } else {
                    predictionOn = predictionOnBeforePassword ?: predictionOn
                    predictionOnBeforePassword = null
                }
            }
        }

        updateShiftKeyState(attribute)
        // Update the label on the enter key, depending on what the application
        // says it will do.
        qwertyEnKeyboard!!.setImeOptions(resources, attribute.imeOptions)
    }

    override fun onFinishInput() {
        super.onFinishInput()

        // Finishing input hides candidates and discards composing text so none carries over to the
        // next editor.
        setCandidatesViewShown(false)

        // Clear current composing text and candidates.
        composing.setLength(0)
        updateCandidates()

        inputView?.closing()
    }

    override fun onStartInputView(attribute: EditorInfo, restarting: Boolean) {
        super.onStartInputView(attribute, restarting)

        // Make sure that we have the keyboard for the current input in place. The
        // keyboard could have been recreated due to the orientation change, for
        // example.
        setKeyboardLayout(qwertyEnKeyboard!!)
        inputView!!.closing()
        inputView!!.setSubtypeOnSpaceKey(inputMethodManager!!.currentInputMethodSubtype)
    }

    override fun onCurrentInputMethodSubtypeChanged(subtype: InputMethodSubtype) {
        inputView!!.setSubtypeOnSpaceKey(subtype)
    }

    /**
     * Deal with the editor reporting movement of its cursor.
     */
    override fun onUpdateSelection(
        oldSelStart: Int,
        oldSelEnd: Int,
        newSelStart: Int,
        newSelEnd: Int,
        candidatesStart: Int,
        candidatesEnd: Int
    ) {
        super.onUpdateSelection(
            oldSelStart,
            oldSelEnd,
            newSelStart,
            newSelEnd,
            candidatesStart,
            candidatesEnd
        )

        // If the current selection in the text view changes, we should
        // clear whatever candidate text we have.
        if (composing.isNotEmpty() && (newSelStart != candidatesEnd
                    || newSelEnd != candidatesEnd)
        ) {
            currentInputConnection?.finishComposingText()
            composing.setLength(0)
            updateCandidates()
        }
    }

    /**
     * Helper to send a key down / key up pair to the current editor.
     */
    private fun keyDownUp(keyEventCode: Int) {
        currentInputConnection.sendKeyEvent(
            KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode)
        )
        currentInputConnection.sendKeyEvent(
            KeyEvent(KeyEvent.ACTION_UP, keyEventCode)
        )
    }

    private fun isWordSeparator(code: Int): Boolean {
        return wordSeparators.contains(code.toChar())
    }

    // Implementation of KeyboardViewListener
    override fun onKey(primaryCode: Int, keyCodes: IntArray?) {
        if (isWordSeparator(primaryCode)) {
            // Handle separator
            if (predictionOn) {
                // A separator first commits the best suggestion in place of the composed word,
                // or the word as typed when there is none, then inserts the separator itself.
                if (composing.isNotEmpty()) {
                    pickDefaultCandidate()
                    commitTyped(currentInputConnection)
                }
            }
            sendKey(primaryCode)
            updateShiftKeyState(currentInputEditorInfo)
        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            handleBackspace()
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            handleShift()
        } else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
            handleClose()
            // Closing and switching language return at once, skipping any later handling of this
            // key.
            return
        } else if (primaryCode == -101) {
            handleLanguageSwitch()
            return
        } else if (primaryCode == -100) {
            // Options key: nothing to do
        } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE && inputView != null) {
            // Symbols button clicked
            val current = inputView!!.keyboard
            if (current === symbolsEnKeyboard || current === shiftedSymbolsEnKeyboard) {
                setKeyboardLayout(qwertyEnKeyboard!!)
            } else if (current === qwertyEnKeyboard) {
                setKeyboardLayout(symbolsEnKeyboard!!)
                symbolsEnKeyboard!!.setShifted(false)
            } else if (current === symbolsArKeyboard || current === shiftedSymbolsArKeyboard) {
                setKeyboardLayout(qwertyArKeyboard!!)
            } else if (current === qwertyArKeyboard) {
                setKeyboardLayout(symbolsArKeyboard!!)
                symbolsArKeyboard!!.setShifted(false)
            }
        } else {
            handleCharacter(primaryCode, keyCodes)
        }
    }

    private fun sendKey(keyCode: Int) {
        when (keyCode) {
            '\n'.code -> keyDownUp(KeyEvent.KEYCODE_ENTER)
            else -> {
                // Digits are sent as key events, mapping '0'..'9' onto KEYCODE_0..KEYCODE_9; for
                // example '7' gives KEYCODE_0 + 7.
                if (keyCode >= '0'.code && keyCode <= '9'.code) {
                    keyDownUp(keyCode - '0'.code + KeyEvent.KEYCODE_0)
                } else {
                    currentInputConnection.commitText(
                        keyCode.toChar().toString(), 1
                    )
                }
            }
        }
    }

    override fun onText(text: CharSequence) {
        val ic = currentInputConnection
            ?: return
        // The batch edit makes committing the composed word and inserting the key text appear as
        // one change to the editor.
        ic.beginBatchEdit()
        if (composing.isNotEmpty()) {
            commitTyped(ic)
        }
        // A cursor position of 1, as for single characters, places the cursor after the inserted text.
        ic.commitText(text, 1)
        ic.endBatchEdit()
        updateShiftKeyState(currentInputEditorInfo)
    }

    /**
     * Helper to commit any text being composed in to the editor.
     */
    private fun commitTyped(inputConnection: InputConnection) {
        if (composing.isNotEmpty()) {
            // A cursor position of 1 places the cursor right after the committed word.
            inputConnection.commitText(composing, 1)
            composing.setLength(0)
            updateCandidates()
        }
    }

    /**
     * Update the shift key state of the keyboard if the current input is a
     * standard text variation.
     *
     * @param attr The attributes of the current text field.
     */
    private fun updateShiftKeyState(attr: EditorInfo?) {
        // Automatic capitalisation applies only while the English letters layout is showing;
        // symbol and Arabic layouts keep their own shift state.
        if (attr != null && inputView != null && qwertyEnKeyboard == inputView!!.keyboard) {
            var caps = 0
            val ei = currentInputEditorInfo
            if (ei != null && ei.inputType != InputType.TYPE_NULL) {
                // The cursor caps mode is nonzero when the editor expects a capital here, for
                // example at the start of a sentence.
                caps = currentInputConnection.getCursorCapsMode(attr.inputType)
            }
            inputView!!.setShifted(capsLock || caps != 0)
        }
    }

    /**
     * This does the actual work of writing the character into the
     * editor.  It is all connected to the soft text key handling.
     */
    private fun handleCharacter(inputPrimaryCode: Int, keyCodes: IntArray?) {
        var primaryCode = inputPrimaryCode
        // Enter that reaches this method performs the editor's action, such as Go or Send, instead
        // of inserting a newline.
        if (inputPrimaryCode == '\n'.code) {
            val options = currentInputEditorInfo.imeOptions and EditorInfo.IME_MASK_ACTION
            currentInputConnection.performEditorAction(options)
            return
        } else {
            if (isInputViewShown) {
                if (inputView!!.isShifted) {
                    // Uppercasing is applied only while the input view is visible, so a hidden
                    // view never changes the case of a code.
                    primaryCode = Character.toUpperCase(primaryCode)
                }
            }
        }

        if (predictionOn) {
            // With predictions on, characters build up as composing text so they can later be
            // replaced by a picked suggestion.
            composing.append(primaryCode.toChar())
            currentInputConnection.setComposingText(composing, 1)
            updateCandidates()
        } else {
            currentInputConnection.commitText(
                primaryCode.toChar().toString(), 1
            )
        }
        updateShiftKeyState(currentInputEditorInfo)
    }

    private fun handleBackspace() {
        val length = composing.length

        // Backspace first shortens the composing text; when the last composing character is
        // removed, an empty commit clears the region, and only an empty buffer sends a real delete
        // key.
        if (length > 1) {
            composing.delete(length - 1, length)
            currentInputConnection.setComposingText(composing, 1)
        } else if (length > 0) {
            composing.clear()
            currentInputConnection.commitText("", 0)
        } else {
            keyDownUp(KeyEvent.KEYCODE_DEL)
        }
        updateCandidates()
        updateShiftKeyState(currentInputEditorInfo)
    }

    private fun handleShift() {
        inputView ?: return
        val currentKeyboard = inputView!!.keyboard
        if (qwertyEnKeyboard === currentKeyboard) {
            // Alphabet keyboard
            checkToggleCapsLock()
            // With caps lock on the alphabet layout stays shifted; otherwise each press flips the
            // current shift state.
            inputView!!.setShifted(capsLock || !inputView!!.isShifted)
        } else if (currentKeyboard === symbolsEnKeyboard) {
            setKeyboardLayout(shiftedSymbolsEnKeyboard!!)
        } else if (currentKeyboard === shiftedSymbolsEnKeyboard) {
            setKeyboardLayout(symbolsEnKeyboard!!)
        } else if (currentKeyboard === symbolsArKeyboard) {
            setKeyboardLayout(shiftedSymbolsArKeyboard!!)
        } else if (currentKeyboard === shiftedSymbolsArKeyboard) {
            setKeyboardLayout(symbolsArKeyboard!!)
        }
    }

    private fun handleClose() {
        commitTyped(currentInputConnection)
        requestHideSelf(0)
        inputView!!.closing()
    }

    // A second shift press within 800 ms toggles caps lock.
    private fun checkToggleCapsLock() {
        val now = System.currentTimeMillis()
        // A second press within 800 ms toggles caps lock and resets the timer to 0, so a third
        // quick press starts a new window instead of toggling again.
        if (lastShiftTime + 800 > now) {
            capsLock = !capsLock
            lastShiftTime = 0
        } else {
            lastShiftTime = now
        }
    }

    // Cycles: English with predictions -> English without predictions -> Arabic -> English with predictions.
    private fun handleLanguageSwitch() {
        // First, find out what the current keyboard is
        val currentKeyboard = inputView!!.keyboard
        // The composed word is committed as typed so that switching keeps it.
        commitTyped(currentInputConnection)
        // If qwerty and predictionOn,
        if (currentKeyboard === qwertyEnKeyboard && predictionOn) {
            // The first press on English only disables predictions and keeps the layout; the
            // second moves to Arabic; any other layout returns to English with predictions.
            predictionOn = false
            setCandidatesViewShown(false)
        } else if (currentKeyboard === qwertyEnKeyboard && !predictionOn) {
            setKeyboardLayout(qwertyArKeyboard!!)
            predictionOn = false
            setCandidatesViewShown(false)
        } else {
            setKeyboardLayout(qwertyEnKeyboard!!)
            predictionOn = true
            setCandidatesViewShown(true)
        }

    }

    private fun updateCandidates() {
        // A lookup still running for an earlier word is cancelled so its late result is not shown.
        transliteration?.cancel()
        if (predictionOn) {
            Log.d("TEST", "Updating Candidates")
            // Only the text after the last space is looked up, so a composing buffer of "ab cd"
            // yields "cd".
            val word = composing.toString().split(" ").last()

            // Only a run of ASCII letters, digits and apostrophes is sent for transliteration;
            // anything else, including an empty word, clears the suggestions.
            val regex = "[a-zA-Z0-9']+"
            if (word.matches(regex.toRegex())) {
                // Transliteration runs off the main thread; the result is posted back through
                // setSuggestionsOnMain because the candidate view must be touched on the main
                // thread.
                transliteration = CoroutineScope(Dispatchers.IO).launch {
                    val transliterations = transliterator.transliterate(word)
                    setSuggestionsOnMain(transliterations)
                }
            } else {
                setSuggestions(listOf())
            }
        } else {
            setSuggestions(listOf())
        }
    }

    private suspend fun setSuggestionsOnMain(suggestions: List<String>) {
        withContext(Dispatchers.Main) {
            // A result of three empty strings means no transliteration was produced, so the
            // current suggestions are cleared.
            setSuggestions(if (suggestions != listOf("", "", "")) suggestions else listOf())
        }
    }

    private fun setSuggestions(suggestions: List<String>) {
        if (suggestions.isNotEmpty()) {
            setCandidatesViewShown(true)
        } else if (isExtractViewShown) {
            setCandidatesViewShown(true)
        }
        candidateView?.setSuggestions(suggestions)
        selectionMade = false
    }

    fun pickDefaultCandidate() {
        // Nothing is committed when there is no candidate view or no best suggestion, so the
        // composed text stays as typed.
        val defChoice = candidateView?.getBestSuggestion()
        if (defChoice != null) {
            pickSuggestion(defChoice)
        }
    }

    // Replaces the composing text with the given suggestion and commits it.
    fun pickSuggestion(suggestion: String) {
        // The suggestion replaces the whole composing buffer before commit, so committed text is
        // the suggestion alone.
        composing.replace(0, composing.length, suggestion)
        commitTyped(currentInputConnection)
    }

    override fun onPress(primaryCode: Int) {
        // The key preview is enabled for ordinary keys only; enter, space, language switch, mode
        // change, delete and shift press without a preview.
        if (primaryCode != '\n'.code &&
            primaryCode != ' '.code &&
            primaryCode != -101 &&
            primaryCode != Keyboard.KEYCODE_MODE_CHANGE &&
            primaryCode != Keyboard.KEYCODE_DELETE &&
            primaryCode != Keyboard.KEYCODE_SHIFT
        ) {
            inputView?.isPreviewEnabled = true
        }
    }

    override fun onRelease(primaryCode: Int) {
        // Releasing any key hides the preview again so it never stays on after a press.
        inputView?.isPreviewEnabled = false
    }

    override fun swipeLeft() {
        Log.d("SoftKeyboard", "Swipe left")
        handleBackspace()
    }

    override fun swipeRight() {
        Log.d("SoftKeyboard", "Swipe right")
        if (predictionOn) {
            pickDefaultCandidate()
        }
    }

    override fun swipeUp() {
    }

    override fun swipeDown() {
        handleClose()
    }

    fun goDark() {
        inputView?.setBackgroundColor(getColor(R.color.keyboard_dark))
    }

    fun goLight() {
        inputView?.setBackgroundColor(getColor(R.color.keyboard_light))
    }
}
