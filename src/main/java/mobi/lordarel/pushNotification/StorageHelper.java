/*
 * Stores each value under a fixed key in one private SharedPreferences file, and every save
 * commits before returning, so a value saved through one instance is read at once through another.
 */
package mobi.lordarel.pushNotification;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The values that the app keeps between runs, in SharedPreferences. Strings default to "", the
 * rate index to 0.
 */
public class StorageHelper {

    private static final String PREFS = "StorageHelper";
    private final SharedPreferences prefs;

    public StorageHelper(Context context) {
        // The file name must stay "StorageHelper": the tests write regId straight into the file by
        // this name, and this class has no saver for it.
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private String get(String key) {
        return prefs.getString(key, "");
    }

    private void put(String key, String value) {
        // commit finishes the write before returning, unlike apply; its boolean result is ignored.
        prefs.edit().putString(key, value).commit();
    }

    public String retrieveNotification() { return get("notification"); }

    public void saveNotification(String value) { put("notification", value); }

    public String retrieveNotificationId() { return get("notificationId"); }

    public void saveNotificationId(String value) { put("notificationId", value); }

    public String retrieveReminderId() { return get("reminderId"); }

    public void saveReminderId(String value) { put("reminderId", value); }

    public String retrieveCommSettings() { return get("commSettings"); }

    public void saveCommSettings(String value) { put("commSettings", value); }

    public String retrieveRegId() { return get("regId"); }

    public int retrieveRateIndex() {
        return prefs.getInt("rateIndex", 0);
    }

    public void saveRateIndex(int value) {
        prefs.edit().putInt("rateIndex", value).commit();
    }
}
