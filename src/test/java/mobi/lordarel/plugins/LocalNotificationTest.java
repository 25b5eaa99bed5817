/*
 * Tests the LocalNotification plugin by calling its actions, then reading the alarms left in
 * Robolectric's AlarmManager and the row counts of both reminder tables. Each stored reminder
 * counts as two rows, one per table. The last test follows a reminder from its alarm through the
 * notification, the tap, ReminderReceiver and LordaRel to PiCommand.hasNewReminder.
 */
package mobi.lordarel.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

import mobi.lordarel.worldster.pack.AppCase;
import mobi.lordarel.worldster.pack.LordaRel;
import mobi.lordarel.worldster.pack.ReminderReceiver;
import mobi.lordarel.worldster.pack.data.ReminderModelHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

public class LocalNotificationTest extends AppCase {

    /**
     * Two instants used with Europe/Berlin: the expected alarms below are one hour earlier for
     * WINTER and two hours earlier for SUMMER, while UTC reminders keep the raw timestamp.
     */
    private static final long WINTER = 1799085600000L, SUMMER = 1815732000000L;

    private static String reminder(String id, long timestamp, String zone) {
        // The message is the id plus "!", which the notification test checks.
        return "{\"id\":\"" + id + "\",\"timestamp\":\"" + timestamp + "\",\"timezone_nm\":\"" + zone + "\",\"message\":\"" + id + "!\"}";
    }

    private static String addAll(boolean cancelAll, String type, String... reminders) {
        // One item of a single type, with cancel_all set as given.
        return "[{\"cancel_all\":" + cancelAll + ",\"items\":[{\"type\":\"" + type + "\",\"reminders\":[" + String.join(",", reminders) + "]}]}]";
    }

    private void addPaperAndGlass() throws Exception {
        assertTrue(call("LocalNotification", "addAll", addAll(false, "paper", reminder("paper-1", WINTER, "Europe/Berlin"), reminder("paper-2", SUMMER, "Europe/Berlin"))));
        assertTrue(call("LocalNotification", "addAll", addAll(false, "glass", reminder("glass-1", WINTER, "UTC"))));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** The reminders of the alarms that are set, each with its time. */
    private List<String> scheduled() {
        List<String> found = new ArrayList<>();
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms())
            found.add(shadowOf(alarm.operation).getSavedIntent().getStringExtra("reminder_id") + "@" + alarm.triggerAtTime);
        found.sort(null);
        return found;
    }

    private long rows() {
        ReminderModelHelper helper = new ReminderModelHelper(app);
        long rows = DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "reminders")
                + DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "reminder_details");
        helper.close();
        return rows;
    }

    @Test
    public void addAllSetsAlarmsShiftedByZoneAndReplacesItsTypes() throws Exception {
        addPaperAndGlass();
        // Berlin reminders fire at the timestamp minus the zone's offset at that instant: paper-1
        // at WINTER - 3600000, paper-2 at SUMMER - 7200000.
        assertEquals(List.of("glass-1@" + WINTER, "paper-1@" + (WINTER - 3600000), "paper-2@" + (SUMMER - 7200000)), scheduled());

        // A new paper list replaces both earlier paper reminders and leaves glass alone: two
        // reminders, four rows.
        assertTrue(call("LocalNotification", "addAll", addAll(false, "paper", reminder("paper-3", WINTER, "UTC"))));
        assertEquals(List.of("glass-1@" + WINTER, "paper-3@" + WINTER), scheduled());
        assertEquals(4, rows());

        // cancel_all true clears glass as well, leaving only can-1: one reminder, two rows.
        assertTrue(call("LocalNotification", "addAll", addAll(true, "can", reminder("can-1", SUMMER, "UTC"))));
        assertEquals(List.of("can-1@" + SUMMER), scheduled());
        assertEquals(2, rows());
    }

    @Test
    public void cancelRemovesOneReminder() throws Exception {
        addPaperAndGlass();
        // Three reminders were six rows; removing paper-1 leaves four.
        assertTrue(call("LocalNotification", "cancel", "[\"paper-1\"]"));
        assertEquals(List.of("glass-1@" + WINTER, "paper-2@" + (SUMMER - 7200000)), scheduled());
        assertEquals(4, rows());
    }

    @Test
    public void cancelByTypeRemovesThatType() throws Exception {
        addPaperAndGlass();
        // Matches the paper prefix, leaving glass-1 and its two rows.
        assertTrue(call("LocalNotification", "cancelByType", "[\"paper\"]"));
        assertEquals(List.of("glass-1@" + WINTER), scheduled());
        assertEquals(2, rows());
    }

    @Test
    public void cancelAllRemovesEverything() throws Exception {
        addPaperAndGlass();
        assertTrue(call("LocalNotification", "cancelAll", "[]"));
        assertEquals(List.of(), scheduled());
        assertEquals(0, rows());
    }

    @Test
    public void missingKeyOrUnknownActionAnswersError() throws Exception {
        // A reminder without message answers false and sets no alarm; an unknown action also
        // answers false.
        assertFalse(call("LocalNotification", "addAll", addAll(false, "paper", "{\"id\":\"paper-1\",\"timestamp\":\"1\",\"timezone_nm\":\"UTC\"}")));
        assertFalse(call("LocalNotification", "nosuch", "[]"));
        assertEquals(List.of(), scheduled());
    }

    @Test
    public void formattedDateIsUtc() {
        assertEquals("1970-01-01 00:00:00.000", LocalNotification.getFormattedDate(0));
    }

    @Test
    public void alarmNotifiesAndTapFiresReminderOnce() throws Exception {
        assertTrue(call("LocalNotification", "addAll", addAll(false, "glass", reminder("glass-1", WINTER, "UTC"))));
        // Firing delivers the broadcast to AlarmReceiver, whose notification is there once the
        // looper idles.
        alarms().fireAlarm(alarms().getScheduledAlarms().get(0));
        ShadowLooper.idleMainLooper();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals("glass-1!", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

        // Tapping starts ReminderReceiver; building that activity then starts LordaRel carrying
        // the reminder_id.
        posted.get(0).contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(ReminderReceiver.class.getName(), tapped.getComponent().getClassName());
        Robolectric.buildActivity(ReminderReceiver.class, tapped).setup();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LordaRel.class.getName(), opened.getComponent().getClassName());
        assertEquals("glass-1", opened.getStringExtra("reminder_id"));

        assertTrue(call("PiCommand", "hasNewReminder", "[]"));
        String fired = loaded();
        assertEquals("javascript:window.fireReminder(\"glass-1\")", fired);
        // The second call loads nothing new: loaded still returns the same String object, so the
        // reminder fires only once.
        assertTrue(call("PiCommand", "hasNewReminder", "[]"));
        assertSame(fired, loaded());
    }
}
