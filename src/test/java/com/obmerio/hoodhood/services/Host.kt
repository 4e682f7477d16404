package com.obmerio.hoodhood.services

import android.app.Activity
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import com.obmerio.hoodhood.R
import com.obmerio.hoodhood.stubs.TransliterationServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * The host's part, as Android does it: an editor in an activity, and HoodHoodKeyboard started on it
 * and shown, asking the transliteration stand-in.
 */
class Host(inputType: Int = InputType.TYPE_CLASS_TEXT, imeOptions: Int = 0) {
    val edit: EditText
    val service: HoodHoodKeyboard = Robolectric.buildService(HoodHoodKeyboard::class.java).create().get()
    val method = service.onCreateInputMethodInterface() as InputMethod
    private var barUpdates = 0

    init {
        // The keyboard finds the server through this property. Tests change it between presses and
        // expect the next request to follow it.
        System.setProperty("hoodhood.transliterator", stub.address())
        val editor = Robolectric.buildActivity(Activity::class.java).setup()
        edit = EditText(editor.get())
        edit.inputType = inputType
        edit.imeOptions = imeOptions
        editor.get().setContentView(edit)
        edit.requestFocus()
        editor.windowFocusChanged(true)
        // The input method's window needs a token before showWindow can add it, and a new Binder
        // serves.
        ReflectionHelpers.callInstanceMethod<Any>(
            service.window, "setToken", ClassParameter.from(IBinder::class.java, Binder())
        )
        val info = EditorInfo()
        // The EditorInfo is filled by the editor, so the inputType and imeOptions set above reach
        // the keyboard.
        method.startInput(edit.onCreateInputConnection(info), info)
        service.showWindow(true)
        // Posted work runs here, so inputView and candidateView exist before the listener is
        // attached.
        idle()
        // Only changes to the first box are counted, and type() waits on this count. A change to
        // the other boxes alone does not end a wait.
        bar.findViewById<TextView>(R.id.first_prediction).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { barUpdates++ }
        })
    }

    val view: LatinKeyboardView get() = ReflectionHelpers.getField(service, "inputView")
    val bar: CandidateView get() = ReflectionHelpers.getField(service, "candidateView")
    val text get() = edit.text.toString()

    /** The three boxes of the candidate bar. */
    fun boxes() = listOf(R.id.first_prediction, R.id.second_prediction, R.id.third_prediction)
        .map { bar.findViewById<TextView>(it).text.toString() }

    /**
     * Presses each character's key as the keyboard view does, and waits after each for the candidate
     * bar to be set, for at most [wait] ms (a word with nothing to spell leaves the bar as it is).
     */
    fun type(keys: String, wait: Long = 2000) {
        for (key in keys) {
            val before = barUpdates
            press(key.code)
            val end = System.currentTimeMillis() + wait
            // With a wait of 0 the loop never runs, so the key is pressed without waiting.
            // Otherwise sleeping and idling let an answer from another thread be posted and run on
            // the main looper.
            while (barUpdates == before && System.currentTimeMillis() < end) {
                Thread.sleep(5)
                idle()
            }
        }
    }

    fun press(code: Int) {
        service.onKey(code, null)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        // There is one server for every Host in the JVM. It starts at first use and is never
        // stopped.
        val stub by lazy { TransliterationServer() }
    }
}
