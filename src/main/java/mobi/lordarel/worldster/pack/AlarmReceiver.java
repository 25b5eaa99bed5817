/*
 * Turns a fired reminder alarm into a status-bar notification whose text is the alarm's message
 * and whose tap starts ReminderReceiver with the same reminder_id. The id's hash serves both as
 * the notification id and as the PendingIntent request code, so each reminder gets its own
 * notification and tap action, and a second alarm for the same id replaces the earlier one.
 */
package mobi.lordarel.worldster.pack;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm that LocalNotification.setReminder sets and posts its message. Tapping the
 * notification opens ReminderReceiver with the reminder's id.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("alarm_message");
        String reminder_id = intent.getStringExtra("reminder_id");
        // String.valueOf turns a missing id into "null" so hashCode never throws; all missing ids
        // share that one code.
        int code = String.valueOf(reminder_id).hashCode();

        Intent open = new Intent(context, ReminderReceiver.class);
        open.putExtra("reminder_id", reminder_id);
        // Needed because the activity is started from a broadcast context, outside any task.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT refreshes the extras of a PendingIntent already made with this code.
        PendingIntent content = PendingIntent.getActivity(context, code, open, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new Notification.Builder(context)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(content)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(code, notification);
    }
}
