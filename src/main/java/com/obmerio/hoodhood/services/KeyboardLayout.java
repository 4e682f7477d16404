/*
 * Abstract, package-private base for keyboard layouts whose four constructors pass their arguments
 * unchanged to the matching Keyboard constructors, adding no fields or behavior.
 */
package com.obmerio.hoodhood.services;

import android.content.Context;
import android.inputmethodservice.Keyboard;

abstract class KeyboardLayout extends Keyboard{

    public KeyboardLayout(Context context, int xmlLayoutResId) {
        super(context, xmlLayoutResId);
    }

    public KeyboardLayout(Context context, int layoutTemplateResId, int columns, int horizontalPadding, int verticalPadding) {
        super(context, layoutTemplateResId, columns, horizontalPadding, verticalPadding);
    }

    public KeyboardLayout(Context context, int xmlLayoutResId, int modeId) {
        super(context, xmlLayoutResId, modeId);
    }

    /**
     * Builds keys from a template, one per character, wrapping rows after columns keys.
     */
    public KeyboardLayout(Context context, int layoutTemplateResId,
                        CharSequence characters, int columns, int horizontalPadding) {
        super(context, layoutTemplateResId, characters, columns, horizontalPadding);
    }
}
