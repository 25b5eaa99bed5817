/*
 * Stores reminders in SQLite through ReminderModelHelper and cancels their alarms. add_all writes
 * each reminder into both tables in one transaction; get_id maps a reminder_id to the row _id its
 * alarm was set with; the cancel methods all go through delete, which must find the alarms while
 * the rows still exist. The database is opened in the constructor and stays open until close.
 */
package mobi.lordarel.worldster.pack.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;
import java.util.Map;

import mobi.lordarel.worldster.pack.AlarmReceiver;

/**
 * The stored reminders. A reminder is one row in reminders, whose _id is the request code of its
 * alarm, and one row in reminder_details. Its type is the start of its reminder_id.
 */
public class ReminderModel {

    private final Context context;
    private final ReminderModelHelper helper;
    private final SQLiteDatabase db;

    public ReminderModel(Context context, String action) {
        this.context = context;
        helper = new ReminderModelHelper(context);
        db = helper.getWritableDatabase();
    }

    /**
     * Stores each reminder, given as the map of reminder_id, timestamp, timezone_nm and message.
     */
    public void add_all(List<Map<String, String>> reminders) {
        // If any insert throws, endTransaction runs without setTransactionSuccessful and rolls
        // back every reminder of the list.
        db.beginTransaction();
        try {
            for (Map<String, String> reminder : reminders) {
                ContentValues row = new ContentValues();
                row.put("reminder_id", reminder.get("reminder_id"));
                // insertOrThrow raises SQLException on a failed insert instead of returning -1,
                // which aborts the whole batch.
                db.insertOrThrow("reminders", null, row);
                // The same ContentValues is reused, so the details row also carries reminder_id;
                // that shared column lets delete apply one where clause to both tables.
                for (String key : new String[]{"timestamp", "timezone_nm", "message"})
                    row.put(key, reminder.get(key));
                db.insertOrThrow("reminder_details", null, row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The _id of the reminder, which its alarm uses as request code.
     */
    public int get_id(String reminder_id) {
        Cursor c = db.query("reminders", new String[]{"_id"}, "reminder_id = ?", new String[]{reminder_id}, null, null, null);
        try {
            // An unknown reminder_id throws instead of yielding a default id.
            if (!c.moveToFirst())
                throw new IllegalArgumentException("No reminder " + reminder_id);
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    public void cancel(String reminder_id) {
        delete("reminder_id = ?", new String[]{reminder_id});
    }

    public void cancel_by_type(String type) {
        // Prefix match on reminder_id: type "paper" gives substr(reminder_id, 1, 5) = 'paper',
        // which matches "paper-1" and "paper-2".
        delete("substr(reminder_id, 1, ?) = ?", new String[]{String.valueOf(type.length()), type});
    }

    public void cancel_all() {
        // A null where clause matches every row, so all alarms and all rows go.
        delete(null, null);
    }

    public void close() {
        helper.close();
    }

    // Cancels the alarms of the matching reminders, then deletes their rows from both tables.
    private void delete(String where, String[] args) {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Cursor c = db.query("reminders", new String[]{"_id"}, where, args, null, null, null);
        try {
            while (c.moveToNext()) {
                // Rebuilds the PendingIntent the alarm was set with: same request code and an
                // equal intent, since extras do not count when PendingIntents are matched;
                // cancelling it in AlarmManager and on itself drops the alarm.
                PendingIntent sender = PendingIntent.getBroadcast(context, c.getInt(0),
                        new Intent(context, AlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
                manager.cancel(sender);
                sender.cancel();
            }
        } finally {
            c.close();
        }
        // Rows are deleted only after the loop, because the alarm codes come from these rows.
        db.delete("reminders", where, args);
        db.delete("reminder_details", where, args);
    }
}
