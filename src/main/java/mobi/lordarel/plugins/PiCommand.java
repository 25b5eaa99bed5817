/*
 * Handles a set of app commands from the web page: analytics events, device info, going to the
 * home screen, calendar export, the rating prompt, communication settings, and pending news or
 * reminder flags. Each handler returns a PluginResult, and many also report back by loading a
 * javascript: URL into LordaRel.myWebView, posted to the view's thread. Several handlers read and
 * write values through StorageHelper, so pending news or reminder ids stored by other code are
 * handed to the page once and then cleared here. All handlers rely on the static LordaRel.lordaRel
 * or LordaRel.myWebView being set.
 */
package mobi.lordarel.plugins;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import com.kissmetrics.sdk.KISSmetricsAPI;

import java.util.HashMap;

import mobi.lordarel.pushNotification.ServerUtilities;
import mobi.lordarel.pushNotification.StorageHelper;
import mobi.lordarel.worldster.pack.CalendarExporter;
import mobi.lordarel.worldster.pack.LordaRel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class PiCommand extends CordovaPlugin {

	/**
	 * The value must match the string the page sends, spelled exactly as here.
	 */
	public static final String ACTION_CLEAR_APP_BADGES = "clearAppBages";

	public static final String ACTION_HIDE_KEYBOARD = "hideKeyboard";
	public static final String ACTION_GET_DEVICE_INFO = "getDeviceInfo";
	public static final String ACTION_INIT_APP_DATA = "initAppData";
	public static final String ACTION_EXIT_APP = "exitApp";
	public static final String ACTION_SHOW_RATE_THIS_APP = "showRateThisApp";
	public static final String ACTION_SET_RATE_THIS_APP = "setRateThisApp";
	public static final String ACTION_SAVE_COMM_SETTINGS_LOCALLY = "saveCommSettingsLocally";
	public static final String ACTION_SAVE_COMM_SETTINGS_REMOTELY = "saveCommSettingsRemotelly";
	public static final String ACTION_INITIALIZE_COMM_SETTINGS = "initializeCommSettings";
	public static final String ACTION_RECORD_WITH_KM = "recordWithKM";
	public static final String ACTION_EXPORT_CALENDAR = "exportCalendar";
	public static final String ACTION_HAS_NEW_NEWS = "hasNewNews";
	public static final String ACTION_HAS_NEW_REMINDER = "hasNewReminder";
	public static final String TAG = "androidPlugin";
	private static final int MAX_RATE_INDEX = 20;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		PluginResult result = null;
		Log.e(TAG, "called action: " + action);

		if (ACTION_CLEAR_APP_BADGES.equals(action))
		{
			try
			{
			result = new PluginResult(PluginResult.Status.OK);
			}
			catch(Exception ex)
			{
				result = new PluginResult(PluginResult.Status.ERROR);
			}
		}
		else if (ACTION_RECORD_WITH_KM.equals(action)){
			try{
				result = recordWithKM(args);
			}catch(Exception ex){
				result = new PluginResult(PluginResult.Status.ERROR);
			}
		}
		else if (ACTION_GET_DEVICE_INFO.equals(action)){
			try{
				result = getDeviceInfo();
			}catch(Exception ex){
				result = new PluginResult(PluginResult.Status.ERROR);
			}
		}

		// A second chain starts here. None of its names matches the first chain's names, so at
		// most one handler runs per call.
		if (ACTION_EXIT_APP.equals(action)){
			try{
				result = exitApp();
			}catch(Exception ex){
				result = new PluginResult(PluginResult.Status.ERROR);
			}
		}
		else if (ACTION_HIDE_KEYBOARD.equals(action))
		{
			try
			{
			result = new PluginResult(PluginResult.Status.OK);
			}
			catch(Exception ex)
			{
				result = new PluginResult(PluginResult.Status.ERROR);
			}
		}
		else if (ACTION_INIT_APP_DATA.equals(action))
		{
			// The handlers from here on catch their own failures, where they catch them at all,
			// and return a result.
			result = initAppData(args);
		}
		else if (ACTION_SHOW_RATE_THIS_APP.equals(action)){
			result = showRateThisApp();
		}
		else if (ACTION_SET_RATE_THIS_APP.equals(action)){
			result = setRateThisApp(args);
		}
		else if (ACTION_SAVE_COMM_SETTINGS_LOCALLY.equals(action)){
			result = saveCommSettingsLocally(args);
		}
		else if (ACTION_SAVE_COMM_SETTINGS_REMOTELY.equals(action)){
			result = saveCommSettingsRemotely();
		}
		else if (ACTION_INITIALIZE_COMM_SETTINGS.equals(action)){
			result = initializeCommSettings();
		}
		else if (ACTION_HAS_NEW_NEWS.equals(action)){
			result = hasNewNews();
		}
		else if (ACTION_HAS_NEW_REMINDER.equals(action)){
			result = hasNewReminder();
		}
		else if (ACTION_EXPORT_CALENDAR.equals(action)){
			result = exportCalendar(args);
		}

		// unknown action
		if (result == null)
			result = new PluginResult(PluginResult.Status.ERROR);

		boolean success = result.getStatus() == PluginResult.Status.OK.ordinal();

		if (success)
			callbackContext.success(result.getStrMessage());
		else
			callbackContext.error("Error in LocalNotification Plugin");            

		return success;
	}

	/**
	 * Returns ERROR below API level 14 (ICE_CREAM_SANDWICH); otherwise it deletes events through
	 * CalendarExporter.
	 */
	private PluginResult clearDeviceCalendar(){
		PluginResult result;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			result = new PluginResult(PluginResult.Status.ERROR);
		}else{
			CalendarExporter ce = new CalendarExporter(LordaRel.lordaRel);
			ce.deleteAllEvents();
			result = new PluginResult(PluginResult.Status.OK);
		}
		return result;
	}

	/**
	 * The info text goes to the page through window.setDeviceInfo, not through the PluginResult,
	 * which carries no message.
	 */
	private PluginResult getDeviceInfo(){
		String s = "Device-info: Android ";
		s += " OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")"; //OS version
		s += " OS API Level: " + android.os.Build.VERSION.SDK_INT; //API Level
		s += " Device: " + android.os.Build.DEVICE; //Device
		s += " Model (and Product): " + android.os.Build.BRAND + " - " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")"; //Model (and Product)
		// Single quotes are removed because the text is placed inside a single-quoted JavaScript
		// literal, where a quote would end it early.
		s = s.replace("'", "");

		this.loadJsFunction("javascript:window.setDeviceInfo('" + s + "');");

		return new PluginResult(PluginResult.Status.OK);
	}

	/**
	 * Starting the home intent moves the user to the launcher; the app's activity is not finished.
	 */
	private PluginResult exitApp(){
		// exit app by going to the home screen
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		LordaRel.lordaRel.startActivity(intent);
		return new PluginResult(PluginResult.Status.OK);
	}

	/**
	 * Expects the first argument to hold collectionId, title, description, hour and a dates array
	 * of strings. Besides the result, the page is told the outcome through doneWithCalendarExport
	 * with 'notSupportedDevice', 'Error' or 'Done'.
	 */
	private PluginResult exportCalendar(JSONArray options){
		String collectionId, title, description;
		String[] _dates;
		String hour;
		PluginResult result;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			loadJsFunction("javascript:window.doneWithCalendarExport('notSupportedDevice')");
			result = new PluginResult(PluginResult.Status.ERROR);
		}else{
			try{
				collectionId = options.getJSONObject(0).getString("collectionId");
				title = options.getJSONObject(0).getString("title");
				description = options.getJSONObject(0).getString("description");
				JSONArray dates = options.getJSONObject(0).getJSONArray("dates");
				hour = options.getJSONObject(0).getString("hour");
				_dates = new String[dates.length()];
				for (int i = 0; i < dates.length(); i++){
					_dates[i] = dates.getString(i);
				}

				CalendarExporter ce = new CalendarExporter(LordaRel.lordaRel);
				ce.addEvents(_dates, hour, title, description, collectionId);
			}catch(Exception ex){
				loadJsFunction("javascript:window.doneWithCalendarExport('Error')");
				Log.d("Calendar", ex.getMessage());
				return new PluginResult(PluginResult.Status.ERROR);
			}
			loadJsFunction("javascript:window.doneWithCalendarExport('Done')");
			result = new PluginResult(PluginResult.Status.OK);
		}
		return result;
	}

	/**
	 * A non-empty stored notification marks pending news. The page gets fireNews with the id
	 * passed through Number(), which turns an empty id into 0. Both values are then cleared, so
	 * the news fires only once.
	 */
	private PluginResult hasNewNews(){
		StorageHelper sh = new StorageHelper(LordaRel.lordaRel);
		if (sh.retrieveNotification().length() != 0){
			String newsId = sh.retrieveNotificationId();
			loadJsFunction("javascript:window.fireNews(true,'', Number(" + jsString(newsId) + "))");
			sh.saveNotification("");
			sh.saveNotificationId("");
		}

		return new PluginResult(PluginResult.Status.OK);
	}

	/**
	 * The stored reminder id is passed to fireReminder and then cleared, so each pending reminder
	 * is handed over once.
	 */
	private PluginResult hasNewReminder(){
		StorageHelper sh = new StorageHelper(LordaRel.lordaRel);
		if (sh.retrieveReminderId().length() != 0){
			String reminder_id = sh.retrieveReminderId();
			loadJsFunction("javascript:window.fireReminder(" + jsString(reminder_id) + ")");
			sh.saveReminderId("");
		}

		return new PluginResult(PluginResult.Status.OK);
	}

	private PluginResult initializeCommSettings(){
		StorageHelper sh = new StorageHelper(LordaRel.lordaRel);
		// The stored JSON is handed over as a quoted string and parsed by the page, so quotes and
		// percent signs in its values survive. Nothing stored yet gives writeValues().
		String commSettings = sh.retrieveCommSettings();
		Log.d(TAG, commSettings);
		// For example, stored text {"a":1} becomes writeValues(JSON.parse("{\"a\":1}")).
		loadJsFunction("javascript:window.CommObject.writeValues("
				+ (commSettings.length() == 0 ? "" : "JSON.parse(" + jsString(commSettings) + ")") + ")");
		return new PluginResult(PluginResult.Status.OK);
	}
	
	/**
	 * The first argument is stored as given, without parsing. Either outcome is also shown to the
	 * page through commSettingsDone.
	 */
	private PluginResult saveCommSettingsLocally(JSONArray options){
		StorageHelper sh = new StorageHelper(LordaRel.lordaRel);
		try{
			sh.saveCommSettings(options.getString(0));
			Log.d(TAG, "communication save locally " + options.getString(0));
		}catch(Exception e){
			loadJsFunction("javascript:window.commSettingsDone('Failed in saving Communication Settings.')");
			return new PluginResult(PluginResult.Status.ERROR);
		}
		loadJsFunction("javascript:window.commSettingsDone('Communication Settings are saved.')");
		return new PluginResult(PluginResult.Status.OK);
	}
	
	/**
	 * Only hands the stored registration id to the page's saveCommSettingsRemotely; nothing is
	 * sent from this method.
	 */
	private PluginResult saveCommSettingsRemotely(){
		StorageHelper sh = new StorageHelper(LordaRel.lordaRel);
		String regId = sh.retrieveRegId();
		Log.d(TAG, "communication save remotely is sending the regId: " + regId);
		loadJsFunction("javascript:window.saveCommSettingsRemotely('" + regId + "')");
		return new PluginResult(PluginResult.Status.OK);
	}

	/**
	 * All work is delegated to the ServerUtilities singleton, and any exception it throws becomes
	 * ERROR.
	 */
	private PluginResult initAppData(JSONArray options){

		try{
			ServerUtilities.getInstance().initAppData(options);
		}catch(Exception ex){
			return new PluginResult(PluginResult.Status.ERROR);
		}
		return new PluginResult(PluginResult.Status.OK);
	}

	/**
	 * The stored index is a counter: -1 after "Never", -2 after "Done", and 0 after "Later". Each
	 * call with the index from 0 to 19 adds one, and at 20 the box is shown on every call until
	 * setRateThisApp changes it. For example, 19 is saved as 20 without showing the box, and the
	 * next call shows it. Negative values are never changed here.
	 */
	private PluginResult showRateThisApp(){
		boolean showRateBox = false;
		try{
			StorageHelper sh = new StorageHelper(LordaRel.myWebView.getContext());
			int rateIndex = sh.retrieveRateIndex();

			if (rateIndex == MAX_RATE_INDEX){
				showRateBox = true;
			}
			if (rateIndex > -1 && rateIndex < MAX_RATE_INDEX){
				sh.saveRateIndex(rateIndex + 1);
			}
			if (showRateBox)
				loadJsFunction("javascript:window.doShowRateThisApp()");
		}catch(Exception ex){
			return new PluginResult(PluginResult.Status.ERROR);
		}
		return new PluginResult(PluginResult.Status.OK);
	}

	/**
	 * All seven keys are required, since getString throws on a missing key and the call then
	 * returns ERROR. remote_id and city_info add properties only when they are not empty.
	 */
	private PluginResult recordWithKM(JSONArray args){
		try{
			String eventName = args.getJSONObject(0).getString("event");
			String projectId = args.getJSONObject(0).getString("project_id");
			String districtId = args.getJSONObject(0).getString("district_id");
			String localityId = args.getJSONObject(0).getString("locality_id");
			String appName = args.getJSONObject(0).getString("app_name");
			String remoteId = args.getJSONObject(0).getString("remote_id");
			String cityInfo = args.getJSONObject(0).getString("city_info");
			HashMap<String, String> properties = new HashMap<String, String>();
			properties.put("project_id-district_id", projectId + "-" + districtId);
			properties.put("Project Id", projectId);
			properties.put("District Id", districtId);
			properties.put("locality Id", localityId);
			if (!remoteId.equals(""))
				properties.put("project_id#district_id#reoteid", projectId + "#" + districtId + '#' + remoteId );
			if (!cityInfo.equals(""))
				properties.put("city info", cityInfo);
			KISSmetricsAPI.RecordCondition rc = KISSmetricsAPI.RecordCondition.RECORD_ALWAYS;
			// The listed events are recorded once per install and all others on every call. The
			// check uses the bare event name, before the app name is appended.
			if (eventName.equals("Installed App") || eventName.equals("User With Any Reminder")
					|| eventName.equals("User With In-App Reminder") || eventName.equals("User With Email Reminder")
					|| eventName.equals("User With SMS Reminder") || eventName.equals("User With Phone Reminder")
					|| eventName.equals("User With Twitter Reminder"))
				rc = KISSmetricsAPI.RecordCondition.RECORD_ONCE_PER_INSTALL;
			else
				rc = KISSmetricsAPI.RecordCondition.RECORD_ALWAYS;

			// For example, "Installed App" with app_name "X" is recorded as "Installed App - X".
			eventName = eventName + " - " + appName;

			KISSmetricsAPI.sharedAPI().record(eventName, properties, rc);
			Log.e("KISSMETRICS", "Event sent to KM: " + eventName + "  with properties: " + properties.toString());
		}catch(Exception ex){
			return new PluginResult(PluginResult.Status.ERROR);
		}
		return new PluginResult(PluginResult.Status.OK);
	}

	/**
	 * "Done" also opens the app's market listing. If nothing can handle that link, it is only
	 * logged and -2 is still saved. An unknown decision returns ERROR without saving anything.
	 */
	private PluginResult setRateThisApp(JSONArray args){
		int rateIndex;
		try{
			String decision = args.getJSONObject(0).getString("decision");
			if (decision.equals("Never")){
				rateIndex = -1;
			}else if (decision.equals("Later")){
				rateIndex = 0;
			}else if (decision.equals("Done")){
				rateIndex = -2;
				Context context = LordaRel.myWebView.getContext();
				Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
				Intent goToMarket = new Intent(
						Intent.ACTION_VIEW, uri);
				try {	context.startActivity(goToMarket);	} 
				catch (ActivityNotFoundException e) { Log.d("rate", "failed to load market");	 }
			}else{
				return new PluginResult(PluginResult.Status.ERROR);
			}
			StorageHelper sh = new StorageHelper(LordaRel.myWebView.getContext());
			sh.saveRateIndex(rateIndex);
		}catch(Exception ex){
			return new PluginResult(PluginResult.Status.ERROR);
		}
		return new PluginResult(PluginResult.Status.OK);
	}

	private static String jsString(String value) {
		return JSONObject.quote(value).replace("%", "\\u0025");
	}

	private void loadJsFunction(final String signature) {
		// post queues loadUrl on the thread that owns the WebView, so the script runs later,
		// possibly after the callback has already been answered.
		LordaRel.myWebView.post(new Runnable() {
			@Override
			public void run() {
				LordaRel.myWebView.loadUrl(signature);			
			}
		});
	}
}
