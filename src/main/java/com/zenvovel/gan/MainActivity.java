/*
 * Lets the Capacitor web activity draw under transparent system bars with dark icons, turns off
 * forced dark rendering in its WebView, and passes the system bar heights to the page as CSS
 * custom properties. onCreate sets up the window, then runs the insetJs script once at once and
 * again after 400 ms and 1200 ms. onPostResume sets the bar colors and icon style again and reruns
 * the script on every resume. insetJs gets its sizes from getDimensionPx.
 */
package com.zenvovel.gan;

import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * Builds a script that sets --sat and --sab to the status and navigation bar heights and pins
     * --sal and --sar to 0px; for example, heights of 63 and 126 give '63px' and '126px'.
     */
    private String insetJs() {
        int statusH = getDimensionPx("status_bar_height");
        int navH = getDimensionPx("navigation_bar_height");
        return "document.documentElement.style.setProperty('--sat', '" + statusH + "px');" +
               "document.documentElement.style.setProperty('--sab', '" + navH + "px');" +
               "document.documentElement.style.setProperty('--sal', '0px');" +
               "document.documentElement.style.setProperty('--sar', '0px');";
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Lets content extend under the system bars, which is why the page needs the inset
            // variables to keep clear of them.
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        } catch (Throwable ignored) {}
        try {
            getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
            getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
            WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            // true asks for dark bar icons, which suit the light background behind the transparent
            // bars.
            c.setAppearanceLightStatusBars(true);
            c.setAppearanceLightNavigationBars(true);
        } catch (Throwable ignored) {}

        if (getBridge() != null) {
            WebView wv = getBridge().getWebView();
            if (wv != null) {
                // Prevent Android system forced dark algorithm
                try {
                    // API 33 and up uses the algorithmic darkening flag and API 29 to 32 uses
                    // FORCE_DARK_OFF; older versions have neither, so nothing is set there.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        wv.getSettings().setAlgorithmicDarkeningAllowed(false);
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        wv.getSettings().setForceDark(android.webkit.WebSettings.FORCE_DARK_OFF);
                    }
                } catch (Throwable ignored) {}
                try { wv.evaluateJavascript(insetJs(), null); } catch (Throwable ignored) {}
                // Re-apply the insets after short delays
                wv.postDelayed(() -> { try { wv.evaluateJavascript(insetJs(), null); } catch (Throwable ignored) {} }, 400);
                wv.postDelayed(() -> { try { wv.evaluateJavascript(insetJs(), null); } catch (Throwable ignored) {} }, 1200);
            }
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        try {
            getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
            getWindow().setNavigationBarColor(android.graphics.Color.TRANSPARENT);
            WindowInsetsControllerCompat c = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
            c.setAppearanceLightStatusBars(true);
            c.setAppearanceLightNavigationBars(true);
        } catch (Throwable ignored) {}
        try {
            WebView view = getBridge() != null ? getBridge().getWebView() : null;
            if (view != null) {
                view.evaluateJavascript(insetJs(), null);
            }
        } catch (Throwable ignored) {}
    }

    private int getDimensionPx(String name) {
        // Looks the dimension up among the platform's own resources; an unknown name gives id 0,
        // so the method returns 0 and the variable becomes '0px'.
        int id = getResources().getIdentifier(name, "dimen", "android");
        if (id > 0) {
            try {
                return getResources().getDimensionPixelSize(id);
            } catch (Throwable ignored) {
            }
        }
        return 0;
    }
}
