/*
 * Robolectric tests of the launched app: its start page and plugins, MainActivity's splash dialog
 * and content, and the badge count raised by push broadcasts. The badge test fakes a home launcher
 * in the shadow package manager and the app's process importance in the shadow ActivityManager. It
 * then sends push broadcasts through push(), which idles the looper so receivers finish before
 * badge() reads the stored count.
 */
package mobi.lordarel.worldster.pack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.lordarel.plugins.LocalNotification;
import mobi.lordarel.plugins.PiCommand;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

public class AppTest extends AppCase {

    @Test
    public void startLoadsThePageWithBothPlugins() {
        assertEquals("https://localhost/index.html", loaded());
        // lordaRel and myWebView are statics, so these checks show that launch() pointed both at
        // this test's activity.
        assertSame(activity, LordaRel.lordaRel);
        assertSame(activity, LordaRel.myWebView.getContext());
        assertTrue(cordova().getPluginManager().getPlugin("PiCommand") instanceof PiCommand);
        assertTrue(cordova().getPluginManager().getPlugin("LocalNotification") instanceof LocalNotification);
    }

    @Test
    public void mainActivityShowsSplashThenComponent() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // getLatestDialog gives null if no dialog was shown, so a missing splash fails here with
        // NullPointerException.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ViewGroup splash = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        assertTrue(((ViewGroup) splash.getChildAt(0)).getChildAt(0) instanceof ImageView);
        TextView root = (TextView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // With the ReactActivity stub the content is a TextView holding the component name, so
        // this shows getMainComponentName reached onCreate.
        assertEquals(main.getMainComponentName(), root.getText());
        assertFalse(Robolectric.setupActivity(TitleBar.class).isFinishing());
    }

    @Test
    public void newsPushesInTheBackgroundRaiseTheBadge() {
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "fr.neamar.kiss";
        launcher.activityInfo.name = "fr.neamar.kiss.MainActivity";
        // The same entry answers both the home intent and BADGE_COUNT_UPDATE, giving the badge
        // code a launcher that resolves the badge action.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), launcher);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);

        // While the app counts as foreground, a news push leaves the badge at 0.
        push("news");
        assertEquals(0, badge());
        // A single background entry for this package makes the foreground check fail for the
        // pushes that follow.
        RunningAppProcessInfo background = new RunningAppProcessInfo(app.getPackageName(), 1, null);
        background.importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(background));
        push("news");
        push("other");
        push("news");
        // Two news pushes and one other give 2, so only news pushes raise the badge.
        assertEquals(2, badge());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // A default of -1 makes a broadcast without badge_count fail instead of passing as 0.
        assertEquals(2, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
    }

    private void push(String type) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("notif_type", type));
        ShadowLooper.idleMainLooper();
    }

    private int badge() {
        // An absent key reads as 0, which the first badge assertion also accepts.
        return app.getSharedPreferences("BadgeCountFile", Context.MODE_PRIVATE).getInt("BadgeCount", 0);
    }
}
