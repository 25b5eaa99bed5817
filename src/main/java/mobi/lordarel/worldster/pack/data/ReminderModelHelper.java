/*
 * Opens the SQLite file reminders.db at schema version 3 and creates the reminders and
 * reminder_details tables, each only when sqlite_master shows it missing. onUpgrade drops a table
 * named constants and re-runs onCreate, so existing reminder tables and their rows are kept and
 * only absent ones are added.
 */
package mobi.lordarel.worldster.pack.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ReminderModelHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "reminders.db";

    /**
     * Create a helper object for the reminders database
     */
    public ReminderModelHelper(Context ctx) {
        // Null selects the default cursor factory; raising the version number makes
        // SQLiteOpenHelper call onUpgrade on an existing database.
        super(ctx, DATABASE_NAME, null, 3);
    }

    /**
     * Create the reminders and reminder_details tables if they don't exist yet
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        Cursor reminderTable = null;
        Cursor detailsTable = null;

        // A count of zero rows means the table is absent, which lets onCreate run again from
        // onUpgrade without failing on tables that already exist.
        reminderTable = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='reminders'", null);
        detailsTable = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='reminder_details'", null);

        try {

            if (reminderTable.getCount() == 0) {

                final String sql =
                        "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                "reminder_id TEXT);";

                db.execSQL(sql);

            }

            if (detailsTable.getCount() == 0) {

                final String sql =
                        "CREATE TABLE reminder_details (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                                "reminder_id TEXT KEY, " +
                                "timestamp TEXT, " +
                                "timezone_nm TEXT, " +
                                "message TEXT);";

                db.execSQL(sql);
            }

        } finally {

            // Runs in finally so both cursors are closed even if a CREATE statement throws.
            reminderTable.close();
            detailsTable.close();
        }
    }

    private String getNullColumnHack() {

        return "hack";
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS constants");
        onCreate(db);
    }
}
