/*
 * Draws the keyboard normally, then overlays a light-gray digit hint on each key labelled with one
 * of ten letters: q to p map to 1 through 9 then 0, and ض to ح map to the same sequence in
 * Arabic-Indic digits.
 */
package com.obmerio.hoodhood.services;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodSubtype;

import java.util.List;

public class LatinKeyboardView extends KeyboardView {
    public LatinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LatinKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Only forces every key to redraw, which reruns onDraw and repaints the hints.
     */
    void setSubtypeOnSpaceKey(final InputMethodSubtype subtype) {
        invalidateAllKeys();
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        final Paint hintPaint = new Paint();

        hintPaint.setTextAlign(Paint.Align.CENTER);
        hintPaint.setTextSize(28);
        hintPaint.setColor(Color.LTGRAY);

        final List<Keyboard.Key> keys = getKeyboard().getKeys();

        // Draw the digit hint in the corner of each top-row key
        for (final Keyboard.Key key : keys) {
            // Keys without a text label, such as icon keys, are skipped before equals would throw.
            if (key.label != null) {
                String l = null;
                if (key.label.equals("q")) l = "1";
                else if (key.label.equals("w")) l = "2";
                else if (key.label.equals("e")) l = "3";
                else if (key.label.equals("r")) l = "4";
                else if (key.label.equals("t")) l = "5";
                else if (key.label.equals("y")) l = "6";
                else if (key.label.equals("u")) l = "7";
                else if (key.label.equals("i")) l = "8";
                else if (key.label.equals("o")) l = "9";
                else if (key.label.equals("p")) l = "0";

                // Starts a separate chain; a Latin match keeps its digit because a label cannot
                // equal both a Latin and an Arabic letter.
                if (key.label.equals("ض")) l = "١";
                else if (key.label.equals("ص")) l = "٢";
                else if (key.label.equals("ث")) l = "٣";
                else if (key.label.equals("ق")) l = "٤";
                else if (key.label.equals("ف")) l = "٥";
                else if (key.label.equals("غ")) l = "٦";
                else if (key.label.equals("ع")) l = "٧";
                else if (key.label.equals("ه")) l = "٨";
                else if (key.label.equals("خ")) l = "٩";
                else if (key.label.equals("ح")) l = "٠";

                // Centered 15 px inside the right edge, baseline 45 px below the top: a key at
                // x=100, width 90 puts the hint at x=175.
                if (l != null)
                    canvas.drawText(l, key.x + key.width - 15, key.y + 45, hintPaint);
            }
        }
    }
}
