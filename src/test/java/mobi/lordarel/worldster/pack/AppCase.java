/*
 * Base for Robolectric tests that starts LordaRel from the package's launch intent before each
 * test and gives helpers for reaching its Cordova web view. The helpers read the static
 * LordaRel.myWebView, so they work only after launch() has run. call() runs a plugin action as the
 * bridge would and then drains the main looper, and loaded() reports the last URL that web view
 * loaded.
 */
package mobi.lordarel.worldster.pack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as its launcher does, and calls its plugins as Cordova's bridge does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    protected final Application app = RuntimeEnvironment.getApplication();
    protected LordaRel activity;

    @Before
    public void launch() {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // page load has begun by the time a test body runs.
        activity = Robolectric.buildActivity(LordaRel.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    protected static CordovaWebView cordova() {
        return ((SystemWebView) LordaRel.myWebView).getCordovaWebView();
    }

    /** Runs the call, lets the page take what it posted, and answers whether it succeeded. */
    protected static boolean call(String service, String action, String args) throws Exception {
        // Cordova's getPlugin gives null for an unknown service, so a misspelled name fails with
        // NullPointerException rather than returning false.
        boolean ok = cordova().getPluginManager().getPlugin(service).execute(action, args, new CallbackContext("test", cordova()));
        // Work the plugin posts to the main thread runs only when the looper is idled, so callers
        // would otherwise check before the results exist.
        ShadowLooper.idleMainLooper();
        return ok;
    }

    protected static String loaded() {
        return shadowOf(LordaRel.myWebView).getLastLoadedUrl();
    }
}
