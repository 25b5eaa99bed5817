/*
 * Keeps a launcher badge count for news push notifications that arrive while the app is in the
 * background. Each matching broadcast reads the stored count from private shared preferences, adds
 * one, saves it with an asynchronous apply and shows the new number on the launcher icon through
 * ShortcutBadger. Other notification types, foreground delivery and launchers without badge
 * support leave the count unchanged.
 */
package mobi.lordarel.worldster.pack;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import io.invertase.firebase.Utils;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BadgeBackgroundNotification extends BroadcastReceiver {
    private final String TAG = "FirebaseDataReceiver";
    private static final String BADGE_FILE = "BadgeCountFile";
    private static final String BADGE_KEY = "BadgeCount";
    private SharedPreferences sp = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "is Badge Counter Supported? " + ShortcutBadger.isBadgeCounterSupported(context));
        if (!Utils.isAppInForeground(context) && ShortcutBadger.isBadgeCounterSupported(context)) {
            // Check to make sure the type of push notification is a news notification
            if (intent != null && "news".equals(intent.getExtras().getString("notif_type"))) {
                Log.d(TAG, "Notif type:" + intent.getExtras().getString("notif_type"));
                sp = context.getSharedPreferences(BADGE_FILE, Context.MODE_PRIVATE);
                // A missing key reads as 0, so the first news notification yields 1, and a stored
                // 3 becomes 4.
                int count = sp.getInt(BADGE_KEY, 0) + 1;
                sp.edit().putInt(BADGE_KEY, count).apply();
                // The sum is zero only when the stored value was -1, and then the badge is removed
                // instead of showing a number.
                if (count == 0) {
                    Log.d(TAG, "Remove badge count");
                    ShortcutBadger.removeCount(context);
                } else {
                    Log.d(TAG, "Apply badge count: " + count);
                    ShortcutBadger.applyCount(context, count);
                }
            }
        }
    }
}
