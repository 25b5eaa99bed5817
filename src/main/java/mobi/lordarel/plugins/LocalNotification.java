/*
 * Receives reminder commands from the web page, stores them through ReminderModel and schedules
 * alarms for them. execute opens one ReminderModel per call, picks a branch by action name, builds
 * a PluginResult, closes the model in a finally block and reports OK or error to the callback. For
 * addAll, each reminder type is replaced as a whole: the type's old rows are cancelled, the new
 * rows are added, and then each row's stored id is read back and handed to setReminder.
 * setReminder schedules a broadcast to AlarmReceiver at the reminder time, shifted by the offset
 * of the chosen time zone.
 */
package mobi.lordarel.plugins;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.TimeZone;
import java.util.TreeMap;

import mobi.lordarel.worldster.pack.AlarmReceiver;
import mobi.lordarel.worldster.pack.data.ReminderModel;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

public class LocalNotification extends CordovaPlugin implements EventListener{
	
	public static final String ACTION_ADD_ALL = "addAll";
	public static final String ACTION_ADD = "add";
	public static final String ACTION_CANCEL = "cancel";
	public static final String ACTION_CANCEL_ALL = "cancelAll";
	public static final String ACTION_CANCEL_BY_TYPE = "cancelByType";
	private Context context;
	private AlarmManager manager;

	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {
		// Both fields are fetched again from the current activity on every call.
		manager = (AlarmManager)cordova.getActivity().getSystemService(Context.ALARM_SERVICE);
		context = cordova.getActivity();
		
        PluginResult result = null;
        String rmsg = "";
        //open dbcon         
        ReminderModel mod = new ReminderModel(context, action);
        // The model is created before this try so that the finally block closes it on every
        // branch, including failures.
        try
        {
        	if (ACTION_ADD_ALL.equals(action)) {
	        	try
	        	{
	        		// Expected shape: the first element holds a cancel_all boolean and an items
	        		// array, each item with a type and a reminders array of objects with id,
	        		// timestamp, timezone_nm and message. A missing key throws and gives an ERROR
	        		// result, but types handled before it stay changed.
	        		JSONObject res = data.getJSONObject(0);
	        		//should we delete all first
		        	boolean shouldCancelAll = res.getBoolean("cancel_all");
		        	JSONArray reminders = res.getJSONArray("items");
		        	if (shouldCancelAll) 
		        		mod.cancel_all();
		        	//add all records but first delete all from db by type
		        	for(int i = 0; i < reminders.length(); i++){
		        		JSONObject reminder_cfg = reminders.getJSONObject(i);
		        		String reminder_type = reminder_cfg.getString("type");
		        		JSONArray reminder_list = reminder_cfg.getJSONArray("reminders");
		        		//delete the reminder-list by type to remove outdated
		        		mod.cancel_by_type(reminder_type);
		        		//add all reminder infos to arraylist
		        		ArrayList new_reminder_list = new ArrayList();
		        		for(int j = 0; j < reminder_list.length(); j++){
		        			JSONObject reminderData = reminder_list.getJSONObject(j);
		    	        	String reminder_id = reminderData.getString("id");
		    	        	String timestamp = reminderData.getString("timestamp"); 
		    	        	String timezone_nm = reminderData.getString("timezone_nm"); 
		    	        	String message = reminderData.getString("message");

	    					TreeMap reminder = new TreeMap();
	    					reminder.put("reminder_id", reminder_id);
	    					reminder.put("timestamp", timestamp);
	    					reminder.put("timezone_nm", timezone_nm);
	    					reminder.put("message", message);

	    					//add as arraylist items so we can add all later
	    					new_reminder_list.add(reminder);
		        		}
		        		// The whole batch is stored before any alarm is set, because scheduling
		        		// needs the id the model assigns, which get_id looks up by reminder_id.
		        		mod.add_all(new_reminder_list);
		        		
		        		//now for every records of reminder get the assigned id and schedule than
		    			for(int j = 0; j < new_reminder_list.size(); j++){
		    				TreeMap reminder = (TreeMap)new_reminder_list.get(j);
		    				String reminder_id = (String)reminder.get("reminder_id");
		    				try{
		    					// A failed lookup only logs and skips this reminder; the call
		    					// still ends with OK.
		    					reminder.put("_id", mod.get_id(reminder_id));
		    					//now we can set reminder
		    					LocalNotification.setReminder(context, reminder);
		    				}catch(Exception e){
		    					Log.e("Error" , "schedule_id has not been found."+reminder_id);
		    				}
		    			}
		        	}
		        
		        	// rmsg is empty, so the success callback gets an empty string.
		        	result = new PluginResult(PluginResult.Status.OK, rmsg);
	        	}
		        catch(Exception ex) {
		        	Log.e("ERR", "CODE1: "+ex.getMessage());
		            result = new PluginResult(PluginResult.Status.ERROR, "something");
	        	}
	        }
	        else if (ACTION_CANCEL.equals(action)) {
	        	try{
		        	String reminderId = data.getString(0);
	        		mod.cancel(reminderId);
	        		result = new PluginResult(PluginResult.Status.OK, rmsg);
	        	}catch(Exception ex){
	        		result = new PluginResult(PluginResult.Status.ERROR);
	        	}
	        } else if (ACTION_CANCEL_ALL.equals(action)) {
	        	try{
	        		mod.cancel_all();
	        		result = new PluginResult(PluginResult.Status.OK, rmsg);
	        	}catch(Exception ex){
	        		result = new PluginResult(PluginResult.Status.ERROR);
	        	}
	        } else if (ACTION_CANCEL_BY_TYPE.equals(action)) {
	        	try{
		        	String type = data.getString(0);
	        		mod.cancel_by_type(type);
	        		result = new PluginResult(PluginResult.Status.OK, rmsg);
	        	}catch(Exception ex){
	        		result = new PluginResult(PluginResult.Status.ERROR);
	        	}
	        } else {
	        	result = new PluginResult(PluginResult.Status.ERROR);
	        }            
        }catch (Exception ex){
        	result = new PluginResult(PluginResult.Status.ERROR);
        }finally{
        	mod.close();
        }

        // getStatus returns an int, so it is compared with the ordinal of OK.
        boolean success = result.getStatus() == PluginResult.Status.OK.ordinal();

        if (success)
            callbackContext.success(result.getStrMessage());
        else 
            callbackContext.error("Error in LocalNotification Plugin");            

	    return success;
	}
	
	public boolean isSynch(String action) {
	    return false;
	}

	/**
	 * Formats epoch milliseconds as a UTC string; for example 0 gives "1970-01-01 00:00:00.000". A
	 * new formatter is built on each call.
	 */
	public static String getFormattedDate(long epoch)
	{
	    Date date = new Date(epoch);
	    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	    sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
	    return sdf.format(date);
	}
	
	// Sets an alarm to be fired to show notification
	public static void setReminder(Context ctx, TreeMap reminder) {
		
		// The reminder map must hold _id as an Integer and timestamp as a decimal string of epoch
		// milliseconds; otherwise the casts or Long.valueOf throw.
		AlarmManager manager = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
	
		// Get the alarm to fire from reminder object
		int schedule_id = (Integer)reminder.get("_id");
		String reminder_id = (String)reminder.get("reminder_id");
		String timezone_nm = (String)reminder.get("timezone_nm");
		String timestamp = (String)reminder.get("timestamp"); 
		String message = (String)reminder.get("message");
		
		// Prepare alarm for notification broadcast
		Intent intent = new Intent(ctx, AlarmReceiver.class); 
		intent.putExtra("alarm_message", message);
		intent.putExtra("reminder_id", reminder_id);
		// The request code is the stored _id, so scheduling the same _id again matches the
		// existing PendingIntent, FLAG_UPDATE_CURRENT replaces its extras and the new alarm
		// replaces the old one.
		PendingIntent sender = PendingIntent.getBroadcast(ctx, schedule_id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Calendar cal = Calendar.getInstance();
		// The calendar is used only to ask whether the raw timestamp falls in daylight time.
		cal.setTimeInMillis(Long.valueOf(timestamp));
			
		//calculate it based on the user selected timezone
		int dtsOffset = 0;
		// Get timezone user selected
		TimeZone tz = TimeZone.getTimeZone(timezone_nm);
		// Check if we are in daylight saving time
		if (tz.inDaylightTime(cal.getTime()))
			dtsOffset = tz.getDSTSavings(); // daylight savings time

		// The timestamp is read as wall-clock time in the chosen zone. For a zone at UTC+2 without
		// daylight time, 36000000 (10:00 on the epoch day) gives t = 36000000 - 7200000 =
		// 28800000, which is 08:00 UTC, or 10:00 local. In daylight time the DST savings, often
		// 3600000, are also subtracted.
		int offset = tz.getRawOffset();
	
		// Subtract offset and dtsOffset
		long t = Long.valueOf(timestamp) - offset - dtsOffset;	
		manager.set(AlarmManager.RTC_WAKEUP, t, sender);
	}
}
