/*
 * Tests the PiCommand plugin through call, checking mainly the javascript: URL each action makes
 * the WebView load, and besides that the values left in StorageHelper, the activities started, the
 * calendar provider's insert and delete statements and the analytics records. Where an action
 * should load nothing, a test checks that loaded still returns the very same String, since each
 * new load is a new object.
 */
package mobi.lordarel.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import com.kissmetrics.sdk.KISSmetricsAPI;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import mobi.lordarel.pushNotification.ServerUtilities;
import mobi.lordarel.pushNotification.StorageHelper;
import mobi.lordarel.worldster.pack.AppCase;
import mobi.lordarel.worldster.pack.CalendarExporter;

import org.json.JSONArray;
import org.json.JSONTokener;
import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowContentResolver;

public class PiCommandTest extends AppCase {

    private boolean pi(String action, String args) throws Exception {
        return call("PiCommand", action, args);
    }

    @Test
    public void hasNewNewsFiresOnceThenClears() throws Exception {
        // A stored news text and id make hasNewNews fire once.
        StorageHelper storage = new StorageHelper(app);
        storage.saveNotification("Bins are late");
        storage.saveNotificationId("42");
        assertTrue(pi("hasNewNews", "[]"));
        String fired = loaded();
        // Only the id reaches the page, wrapped in Number; the news text is not in the URL.
        assertEquals("javascript:window.fireNews(true,'', Number(\"42\"))", fired);
        assertTrue(pi("hasNewNews", "[]"));
        assertSame(fired, loaded());
        // Firing clears the stored id, which is why the second call loads nothing.
        assertEquals("", storage.retrieveNotificationId());
    }

    @Test
    public void deviceInfoExitAndAnswers() throws Exception {
        assertTrue(pi("getDeviceInfo", "[]"));
        assertTrue(loaded().startsWith("javascript:window.setDeviceInfo('Device-info: Android "));
        assertTrue(pi("exitApp", "[]"));
        // exitApp starts an activity with the home category.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(pi("clearAppBages", "[]"));
        assertTrue(pi("hideKeyboard", "[]"));
        // Unknown actions answer false.
        assertFalse(pi("nosuch", "[]"));
    }

    @Test
    public void rateBoxShowsOnTheTwentyFirstCallUntilDecided() throws Exception {
        for (int i = 1; i <= 20; i++)
            assertTrue(pi("showRateThisApp", "[]"));
        // Twenty calls load nothing, so the last URL is still the start page.
        assertEquals("https://localhost/index.html", loaded());
        assertTrue(pi("showRateThisApp", "[]"));
        // The twenty-first call shows the box without counting, leaving the index at 20.
        assertEquals("javascript:window.doShowRateThisApp()", loaded());
        assertEquals(20, new StorageHelper(app).retrieveRateIndex());

        assertTrue(pi("setRateThisApp", "[{\"decision\":\"Later\"}]"));
        // Later resets the count to 0, so the box comes back after another twenty calls; an
        // unknown decision answers false and changes nothing.
        assertEquals(0, new StorageHelper(app).retrieveRateIndex());
        assertFalse(pi("setRateThisApp", "[{\"decision\":\"Maybe\"}]"));
        assertEquals(0, new StorageHelper(app).retrieveRateIndex());
        assertTrue(pi("setRateThisApp", "[{\"decision\":\"Never\"}]"));
        // Never stores -1, and showRateThisApp then leaves it there instead of counting.
        assertTrue(pi("showRateThisApp", "[]"));
        assertEquals(-1, new StorageHelper(app).retrieveRateIndex());

        assertTrue(pi("setRateThisApp", "[{\"decision\":\"Done\"}]"));
        // Done stores -2 and opens the store page for the app's package.
        assertEquals(-2, new StorageHelper(app).retrieveRateIndex());
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void commSettingsAreStoredThenHandedBack() throws Exception {
        // With nothing stored, writeValues is called without an argument.
        assertTrue(pi("initializeCommSettings", "[]"));
        assertEquals("javascript:window.CommObject.writeValues()", loaded());
        // The apostrophe and the percent sign test the quoting: either would break a single-quoted
        // JavaScript string or the URL's percent decoding.
        String settings = "{\"name\":\"O'Brien\",\"share\":\"50%\"}";
        assertTrue(pi("saveCommSettingsLocally", new JSONArray().put(settings).toString()));
        assertEquals("javascript:window.commSettingsDone('Communication Settings are saved.')", loaded());
        assertTrue(pi("initializeCommSettings", "[]"));
        // The WebView percent-decodes a javascript: URL before it runs it.
        String url = Uri.decode(loaded()), prefix = "javascript:window.CommObject.writeValues(JSON.parse(";
        assertTrue(url, url.startsWith(prefix) && url.endsWith("))"));
        // The argument of JSON.parse is a JSON string literal, and reading it back gives the exact
        // saved text.
        assertEquals(settings, new JSONTokener(url.substring(prefix.length(), url.length() - 2)).nextValue());
    }

    @Test
    public void remoteSaveGetsTheRegistrationId() throws Exception {
        // regId is put straight into the StorageHelper preferences file, since StorageHelper has
        // no saver for it.
        app.getSharedPreferences("StorageHelper", Context.MODE_PRIVATE).edit().putString("regId", "reg-7").commit();
        assertTrue(pi("saveCommSettingsRemotelly", "[]"));
        assertEquals("javascript:window.saveCommSettingsRemotely('reg-7')", loaded());
    }

    @Test
    public void recordWithKmKeepsInstallEventsToOnce() throws Exception {
        // city_info is empty, and the expected properties below leave it out.
        String event = "[{\"event\":\"%s\",\"project_id\":\"1\",\"district_id\":\"2\",\"locality_id\":\"3\",\"app_name\":\"W\",\"remote_id\":\"9\",\"city_info\":\"\"}]";
        // Counted from the list's size beforehand, since records from other tests stay in it.
        int before = KISSmetricsAPI.sharedAPI().recorded().size();
        for (int i = 0; i < 2; i++) {
            assertTrue(pi("recordWithKM", String.format(event, "Installed App")));
            assertTrue(pi("recordWithKM", String.format(event, "Opened")));
        }
        List<Map.Entry<String, Map<String, String>>> recorded = KISSmetricsAPI.sharedAPI().recorded();
        // Two rounds of both events give three records: Installed App only once, Opened twice.
        assertEquals(before + 3, recorded.size());
        assertEquals("Opened - W", recorded.get(recorded.size() - 1).getKey());
        // Properties are built from the fields: project 1 and district 2 joined by "-", and with
        // remote_id 9 joined by "#".
        assertEquals(Map.of("project_id-district_id", "1-2", "Project Id", "1", "District Id", "2", "locality Id", "3",
                "project_id#district_id#reoteid", "1#2#9"), recorded.get(recorded.size() - 1).getValue());
        // An event missing the other fields answers false.
        assertFalse(pi("recordWithKM", "[{\"event\":\"Opened\"}]"));
    }

    @Test
    public void initAppDataKeepsTheObject() throws Exception {
        assertTrue(pi("initAppData", "[{\"project\":5}]"));
        assertEquals(5, ServerUtilities.getInstance().getAppData().getInt("project"));
        // An empty array has no object at index 0, so the call answers false.
        assertFalse(pi("initAppData", "[]"));
    }

    /**
     * Two dates at 07:00, so two events are expected.
     */
    private static final String EXPORT = "[{\"collectionId\":\"c7\",\"title\":\"Paper\",\"description\":\"Put the bin out\",\"dates\":[\"2027-01-04\",\"2027-01-18\"],\"hour\":\"07:00\"}]";

    @Test
    public void exportCalendarAddsOneEventPerDate() throws Exception {
        ShadowContentResolver resolver = shadowOf(app.getContentResolver());
        RoboCursor calendar = new RoboCursor();
        calendar.setColumnNames(List.of(Calendars._ID));
        calendar.setResults(new Object[][]{{3L}});
        // The calendar query answers with one row, _id 3, which becomes each event's CALENDAR_ID.
        resolver.setCursor(Calendars.CONTENT_URI, calendar);

        assertTrue(pi("exportCalendar", EXPORT));
        assertEquals("javascript:window.doneWithCalendarExport('Done')", loaded());
        assertEquals(2, resolver.getInsertStatements().size());
        ContentValues event = resolver.getInsertStatements().get(1).getContentValues();
        // Parsed in the default zone, as CalendarExporter does, so the expected start matches its
        // result.
        long start = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2027-01-18 07:00").getTime();
        assertEquals(3L, (long) event.getAsLong(Events.CALENDAR_ID));
        assertEquals(start, (long) event.getAsLong(Events.DTSTART));
        assertEquals(start, (long) event.getAsLong(Events.DTEND));
        assertEquals("Paper", event.getAsString(Events.TITLE));
        assertEquals("Put the bin out", event.getAsString(Events.DESCRIPTION));
        assertEquals("c7", event.getAsString(Events.CUSTOM_APP_URI));

        new CalendarExporter(app).deleteAllEvents();
        ShadowContentResolver.DeleteStatement delete = resolver.getDeleteStatements().get(0);
        assertEquals(Events.CUSTOM_APP_PACKAGE + " = ?", delete.getWhere());
        assertEquals(List.of(app.getPackageName()), List.of(delete.getSelectionArgs()));
        // The inserted event carries the package that the delete matches on.
        assertEquals(app.getPackageName(), event.getAsString(Events.CUSTOM_APP_PACKAGE));
    }

    @Test
    public void exportCalendarWithoutCalendarOrKeyAnswersError() throws Exception {
        // With no calendar cursor set, the lookup finds no calendar: the page gets 'Error' and the
        // call answers false.
        assertFalse(pi("exportCalendar", EXPORT));
        assertEquals("javascript:window.doneWithCalendarExport('Error')", loaded());
        // Missing keys also answer false, and neither call inserted anything.
        assertFalse(pi("exportCalendar", "[{\"title\":\"Paper\"}]"));
        assertEquals(0, shadowOf(app.getContentResolver()).getInsertStatements().size());
    }
}
