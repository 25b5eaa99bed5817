/*
 * Drives the app under Robolectric as a scripted session and prints what each step changed. start
 * launches the activity, then for each script line either acts as the device or calls a Cordova
 * plugin through LordaRel.myWebView, calling report after each. report keeps counters and the last
 * URL in fields across calls, so it prints only new loads, started activities, notifications,
 * calendar statements and analytics records, while alarms are listed in full every time.
 */
package mobi.lordarel.worldster.pack;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.CalendarContract.Calendars;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import com.kissmetrics.sdk.KISSmetricsAPI;

import mobi.lordarel.plugins.LocalNotification;
import mobi.lordarel.pushNotification.StorageHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric, its host here. It launches the manifest's launcher activity,
 * then runs the calls of the file that -Dcalls names, one a line: "SERVICE ACTION JSON-ARGUMENTS",
 * or one of the device's lines: "alarms" (every alarm goes off), "tap" (the newest notification is
 * tapped), "calendar" (the device gets one visible calendar), "news ID TEXT" (a news push is
 * stored). -Dmain starts MainActivity instead.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final ShadowContentResolver calendar = shadowOf(app.getContentResolver());
    /**
     * Notifications already printed, in print order; "tap" uses the last element.
     */
    private final List<Notification> shown = new ArrayList<>();
    private String url;
    /**
     * How many insert statements, delete statements and analytics records have been printed; each
     * report resumes from these indexes.
     */
    private int inserted, deleted, recorded;

    @Test
    public void start() throws Exception {
        // Boolean.getBoolean is true only when the system property main is set to "true".
        if (Boolean.getBoolean("main")) {
            Activity main = Robolectric.setupActivity(MainActivity.class);
            // The splash is the latest dialog; both lines print a view tree through describe.
            System.out.println("splash: " + describe(ShadowDialog.getLatestDialog().findViewById(android.R.id.content)));
            System.out.println("screen: " + describe(main.findViewById(android.R.id.content)));
            return;
        }
        launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The first report shows what launching alone did.
        report();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            // A limit of 3 keeps spaces inside the JSON part: "LocalNotification cancel [\"a\",
            // \"b\"]" splits into the service, the action and the whole array.
            String[] call = line.trim().split(" ", 3);
            // A blank line gives one empty part and is skipped along with # comments.
            if (call[0].isEmpty() || call[0].startsWith("#"))
                continue;
            System.out.println("> " + line);
            if (call[0].equals("alarms")) {
                // Every scheduled alarm is fired, whatever its trigger time.
                for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
                    alarms.fireAlarm(alarm);
            } else if (call[0].equals("tap")) {
                // Throws on an empty list when no notification has been shown yet.
                shown.get(shown.size() - 1).contentIntent.send();
            } else if (call[0].equals("news")) {
                // A news line needs both ID and TEXT, since call[2] is read without a length
                // check.
                StorageHelper storage = new StorageHelper(app);
                storage.saveNotificationId(call[1]);
                storage.saveNotification(call[2]);
            } else if (call[0].equals("calendar")) {
                // Later calendar queries answer with this cursor, so the calendar export finds
                // calendar 1.
                calendar.setCursor(Calendars.CONTENT_URI, visibleCalendar());
            } else {
                SystemWebView view = (SystemWebView) LordaRel.myWebView;
                // The plugin is found by its service name; a line without arguments passes "[]".
                view.getCordovaWebView().getPluginManager().getPlugin(call[0])
                        .execute(call[1], call.length > 2 ? call[2] : "[]", new CallbackContext("start", view.getCordovaWebView()) {
                            @Override
                            public void sendPluginResult(PluginResult result) {
                                // The status number indexes PluginResult.Status so its name is
                                // printed.
                                System.out.println("  callback: " + PluginResult.Status.values()[result.getStatus()] + " " + result.getMessage());
                            }
                        });
            }
            report();
        }
    }

    private void launch(Intent intent) throws ClassNotFoundException {
        // The intent's component names the activity; setup runs it through create, start and
        // resume.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Robolectric.buildActivity(type, intent).setup();
    }

    // Prints what the last step did, once the main looper is idle.
    private void report() throws ClassNotFoundException {
        // Runs the posted main-thread work first, so the step's effects are visible.
        ShadowLooper.idleMainLooper();
        String last = shadowOf(LordaRel.myWebView).getLastLoadedUrl();
        // Each load keeps the String it was given: a new load is a new object, even with equal text.
        if (last != url)
            System.out.println("  loaded: " + last);
        url = last;
        // Polling until null also picks up activities started by the launches inside this loop.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("  started: " + started + " " + started.getExtras());
            // Only the app's own activities are launched; any other started intent is just
            // printed.
            if (started.getComponent() != null && started.getComponent().getPackageName().equals(app.getPackageName()))
                launch(started);
        }
        // Every alarm still scheduled is printed, with its trigger time formatted in UTC and the
        // extras of its intent.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
            System.out.println("  alarm: " + LocalNotification.getFormattedDate(alarm.triggerAtTime) + " UTC "
                    + shadowOf(alarm.operation).getSavedIntent().getExtras());
        for (Notification notification : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            if (!shown.contains(notification)) {
                shown.add(notification);
                System.out.println("  notification: " + notification.extras.get(Notification.EXTRA_TITLE) + ": " + notification.extras.get(Notification.EXTRA_TEXT));
            }
        }
        for (; inserted < calendar.getInsertStatements().size(); inserted++)
            System.out.println("  calendar insert: " + calendar.getInsertStatements().get(inserted).getContentValues());
        for (; deleted < calendar.getDeleteStatements().size(); deleted++)
            System.out.println("  calendar delete: " + calendar.getDeleteStatements().get(deleted).getWhere()
                    + " " + List.of(calendar.getDeleteStatements().get(deleted).getSelectionArgs()));
        List<?> events = KISSmetricsAPI.sharedAPI().recorded();
        for (; recorded < events.size(); recorded++)
            System.out.println("  analytics: " + events.get(recorded));
    }

    // One visible calendar, as the device's calendar provider answers for it.
    private static RoboCursor visibleCalendar() {
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(Calendars._ID));
        // One row with _id 1.
        cursor.setResults(new Object[][]{{1L}});
        return cursor;
    }

    /**
     * Prints the class name, a TextView's text in quotes and a ViewGroup's children as a bracketed
     * list, recursively: a layout holding one label prints as FrameLayout[TextView "Hi"].
     */
    private static String describe(View view) {
        String text = view.getClass().getSimpleName();
        if (view instanceof TextView)
            text += " \"" + ((TextView) view).getText() + "\"";
        if (view instanceof ViewGroup) {
            List<String> children = new ArrayList<>();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                children.add(describe(((ViewGroup) view).getChildAt(i)));
            text += children;
        }
        return text;
    }
}
