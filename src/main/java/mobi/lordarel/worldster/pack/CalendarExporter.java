/*
 * Writes calendar events through the CalendarContract provider. addEvents looks up the calendar
 * once, then inserts one zero-length event per date, tagging each with the app's package and the
 * collection id. deleteAllEvents removes every event carrying the package tag, whatever its
 * collection id. A device with no visible calendar stops addEvents before any insert.
 */
package mobi.lordarel.worldster.pack;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Adds the page's events to the device's first visible calendar, marked as this app's with their
 * collection id, and deletes the events so marked.
 */
public class CalendarExporter {

    private final Context context;

    public CalendarExporter(Context context) {
        this.context = context;
    }

    /**
     * Adds one event per date (yyyy-MM-dd), starting and ending at hour (HH:mm) in the device's
     * zone. Throws when the device has no calendar.
     */
    public void addEvents(String[] dates, String hour, String title, String description, String collectionId)
            throws ParseException {
        ContentResolver resolver = context.getContentResolver();
        // Looked up before the loop, so with no calendar nothing at all is inserted.
        long calendarId = firstCalendarId(resolver);
        // SimpleDateFormat parses in the default time zone, the same zone written as
        // EVENT_TIMEZONE below: "2027-01-18" with "07:00" becomes 07:00 local time on that day.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        for (String date : dates) {
            // A bad date throws ParseException here, after the events for earlier dates are
            // already inserted.
            long start = format.parse(date + " " + hour).getTime();
            ContentValues event = new ContentValues();
            event.put(Events.CALENDAR_ID, calendarId);
            event.put(Events.DTSTART, start);
            // DTEND equals DTSTART, so each event has no duration.
            event.put(Events.DTEND, start);
            // The calendar provider requires an event time zone on insert.
            event.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
            event.put(Events.TITLE, title);
            event.put(Events.DESCRIPTION, description);
            event.put(Events.CUSTOM_APP_PACKAGE, context.getPackageName());
            event.put(Events.CUSTOM_APP_URI, collectionId);
            resolver.insert(Events.CONTENT_URI, event);
        }
    }

    public void deleteAllEvents() {
        context.getContentResolver().delete(Events.CONTENT_URI, Events.CUSTOM_APP_PACKAGE + " = ?",
                new String[]{context.getPackageName()});
    }

    private static long firstCalendarId(ContentResolver resolver) {
        // Only calendars flagged visible are asked for; the first row returned wins, with no
        // ordering requested.
        Cursor c = resolver.query(Calendars.CONTENT_URI, new String[]{Calendars._ID},
                Calendars.VISIBLE + " = ?", new String[]{"1"}, null);
        try {
            // A null cursor and an empty one both end in the same exception.
            if (c == null || !c.moveToFirst())
                throw new IllegalStateException("No calendar on this device");
            return c.getLong(0);
        } finally {
            if (c != null)
                c.close();
        }
    }
}
