/*
 * Holds one JSON object for the whole process: initAppData keeps the first element of the array
 * the page sends, and getAppData hands it back, null until the first successful initAppData.
 */
package mobi.lordarel.pushNotification;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the app data that the page hands over.
 */
public class ServerUtilities {

    private static ServerUtilities instance;
    private JSONObject appData;

    /**
     * Synchronized so that two first callers cannot each create an instance; all callers then
     * share one appData.
     */
    public static synchronized ServerUtilities getInstance() {
        if (instance == null)
            instance = new ServerUtilities();
        return instance;
    }

    /**
     * Keeps the JSON object at index 0, and throws when there is none.
     */
    public void initAppData(JSONArray options) throws JSONException {
        appData = options.getJSONObject(0);
    }

    public JSONObject getAppData() {
        return appData;
    }
}
