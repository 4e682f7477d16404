/*
 * Shows the popup_window layout as an activity whose window is sized to 75% of the display width
 * and height in pixels.
 */
package com.obmerio.hoodhood;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;

public class Pop extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.popup_window);

        // Fetch screen height and width
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // For a 1080x1920 display the window becomes 810x1440, the casts truncating any fraction.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;

        // Scale the popup at 75% of screen size
        getWindow().setLayout((int)(width*.75),(int)(height*.75));
    }
}
