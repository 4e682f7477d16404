/*
 * Keeps three of the keys built while the layout XML is parsed: the enter key, the mode change key
 * and the key with code -101. The widths and label they were parsed with are saved at that point.
 * setLanguageSwitchKeyVisibility can then move the -101 key's width onto the mode change key and
 * back, and setImeOptions relabels the enter key. Both setters need the layout to contain those
 * keys, because otherwise the fields stay null.
 */
package com.obmerio.hoodhood.services;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.inputmethod.EditorInfo;

import com.obmerio.hoodhood.R;

public class LatinKeyboard extends KeyboardLayout {

    private Key enterKey;
    private Key modeChangeKey;
    private Key languageSwitchKey;
    // The widths and label that the layout gives, restored when the language key shows again
    private int modeChangeKeyWidth;
    private int languageSwitchKeyWidth;
    private CharSequence languageSwitchKeyLabel;

    public LatinKeyboard(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    @Override
    protected Key createKeyFromXml(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
        Key key = super.createKeyFromXml(res, parent, x, y, parser);
        // Only the first code of each key decides which field, if any, it fills.
        if (key.codes[0] == '\n') {
            enterKey = key;
        } else if (key.codes[0] == KEYCODE_MODE_CHANGE) {
            modeChangeKey = key;
            modeChangeKeyWidth = key.width;
        } else if (key.codes[0] == -101) {
            languageSwitchKey = key;
            languageSwitchKeyWidth = key.width;
            languageSwitchKeyLabel = key.label;
        }
        return key;
    }

    /**
     * A hidden language switch key takes no room; the mode change key takes its width.
     */
    void setLanguageSwitchKeyVisibility(boolean visible) {
        // Both widths are worked out from the saved parsed values rather than the current ones, so
        // repeated calls don't grow. For example, with widths 100 and 80, hiding gives 180 and 0,
        // and showing gives 100 and 80 again.
        modeChangeKey.width = visible ? modeChangeKeyWidth : modeChangeKeyWidth + languageSwitchKeyWidth;
        languageSwitchKey.width = visible ? languageSwitchKeyWidth : 0;
        languageSwitchKey.label = visible ? languageSwitchKeyLabel : null;
    }

    /**
     * Labels the enter key with the action that the editor says it will do.
     */
    void setImeOptions(Resources res, int options) {
        int label;
        // The mask keeps only the action bits, so flags set alongside an action don't change the
        // case. Actions with no case, such as none or unspecified, fall to the Return label.
        switch (options & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_GO:
                label = R.string.label_go_key;
                break;
            case EditorInfo.IME_ACTION_NEXT:
                label = R.string.label_next_key;
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                label = R.string.label_search_key;
                break;
            case EditorInfo.IME_ACTION_SEND:
                label = R.string.label_send_key;
                break;
            case EditorInfo.IME_ACTION_DONE:
                label = R.string.label_done_key;
                break;
            default:
                label = R.string.label_return_key;
        }
        // The label is read from resources on each call, so it follows the current locale's
        // strings.
        enterKey.label = res.getText(label);
    }
}
