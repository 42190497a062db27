/*
 * Robolectric tests that start whichever activity the app's launcher intent names and check the
 * window and WebView state it sets up. They check edge-to-edge drawing, transparent light bars,
 * forced darkening turned off, and a script that writes CSS inset variables into the page. Every
 * test shares `launch`, which fixes the reported WebView package before the activity is built.
 * Per-test shadows swap in recording WebView settings or resources without bar dimensions.
 * Assertions compare the last evaluated script with text built by `insets`.
 */
package com.zenvovel.gan;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.*;

import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Window;
import android.webkit.*;
import androidx.core.view.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.PlainServiceWorkerController.class)
public class MainActivityTest {
    /** Stand-in for the device's WebView provider. */
    @Implements(ServiceWorkerController.class)
    public static class PlainServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Returns a fresh controller whose settings are null and whose client setter does
            // nothing, so the activity never reaches a real provider.
            return new ServiceWorkerController() {
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }

    /** Records the forced dark call, which Robolectric's settings ignore. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so it holds whatever the last `getSettings` result recorded; null means
         * `setAlgorithmicDarkeningAllowed` was never called.
         */
        static Boolean darkeningAllowed;
        @Implementation
        protected WebSettings getSettings() {
            // Every call builds a new settings object, so values set on one are not seen through
            // the next.
            return new RoboWebSettings() {
                public void setAlgorithmicDarkeningAllowed(boolean allow) { darkeningAllowed = allow; }
            };
        }
    }

    /** A device without system bar dimensions. */
    @Implements(Resources.class)
    public static class NoBarResources extends ShadowResources {
        @Implementation
        protected int getIdentifier(String name, String defType, String defPackage) { return 0; }
    }

    static ActivityController<? extends MainActivity> launch() throws Exception {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.android.webview";
        webView.versionName = "130";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // The activity class comes from the launch intent rather than a fixed class, and
        // `asSubclass` throws if that class is not a `MainActivity`.
        var intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.zenvovel.gan");
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class), intent);
    }

    static String insets(int statusPx, int navigationPx) {
        String set = "document.documentElement.style.setProperty('--%s', '%dpx');";
        // Each of the four template copies uses one name and one number; `insets(24, 48)` gives
        // sat 24px, sab 48px, sal 0px and sar 0px.
        return String.format(set.repeat(4), "sat", statusPx, "sab", navigationPx, "sal", 0, "sar", 0);
    }

    static String lastScript(ActivityController<? extends MainActivity> controller) {
        return Shadows.shadowOf(controller.get().getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    static WindowInsetsControllerCompat bars(Window window) {
        return WindowCompat.getInsetsController(window, window.getDecorView());
    }

    static void assertTransparentLightBars(Window window) {
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        // Both flags must be light; either one being dark fails the check.
        assertTrue(bars(window).isAppearanceLightStatusBars() && bars(window).isAppearanceLightNavigationBars());
    }

    @Test
    public void launcherIntentStartsMainActivityWithItsInsetScript() throws Exception {
        var controller = launch().setup();
        ShadowLooper.idleMainLooper(400, MILLISECONDS);
        assertEquals(insets(24, 48), lastScript(controller));
        // Overwrites the recorded script with an empty one, so the next assertion passes only if
        // the inset script is evaluated again during the following 800 ms.
        controller.get().getBridge().getWebView().evaluateJavascript("", null);
        ShadowLooper.idleMainLooper(800, MILLISECONDS);
        assertEquals(insets(24, 48), lastScript(controller));
    }

    @Test
    public void createDrawsEdgeToEdgeUnderTransparentLightBars() throws Exception {
        Window window = launch().create().get().getWindow();
        // False means content is laid out under the system bars rather than inset from them.
        assertFalse(window.decorFitsSystemWindows());
        assertTransparentLightBars(window);
    }

    @Test
    @Config(shadows = RecordingWebView.class)
    public void createTurnsForcedDarkOff() throws Exception {
        launch().create();
        // Comparing against a boxed false fails on null, so the setter must have been called, and
        // called with false.
        assertEquals(false, RecordingWebView.darkeningAllowed);
    }

    @Test
    public void createSetsTheInsetVariablesAtOnce() throws Exception {
        // Only `create` runs and the looper is never idled, so the script must be evaluated during
        // creation itself.
        assertEquals(insets(24, 48), lastScript(launch().create()));
    }

    @Test
    @Config(shadows = NoBarResources.class)
    public void missingBarHeightsBecomeZeroPx() throws Exception {
        assertEquals(insets(0, 0), lastScript(launch().create()));
    }

    @Test
    public void resumeRestoresTransparentLightBarsAndInsetScript() throws Exception {
        // Bars and script are disturbed while paused, so only the `resume` call can restore them.
        var controller = launch().setup().pause();
        Window window = controller.get().getWindow();
        window.setStatusBarColor(Color.RED);
        window.setNavigationBarColor(Color.RED);
        bars(window).setAppearanceLightStatusBars(false);
        bars(window).setAppearanceLightNavigationBars(false);
        // Clears the recorded script, so the final assertion needs a fresh evaluation on resume.
        controller.get().getBridge().getWebView().evaluateJavascript("", null);
        controller.resume();
        assertTransparentLightBars(window);
        assertEquals(insets(24, 48), lastScript(controller));
    }
}
