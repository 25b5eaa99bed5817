/*
 * Handles a reminder launch: reads the "reminder_id" extra from the starting intent, hands it to
 * StorageHelper.saveReminderId, then starts LordaRel with the same extra.
 */
package mobi.lordarel.worldster.pack;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import mobi.lordarel.pushNotification.StorageHelper;

    /**
     * Stores the reminder id from the launching intent, then opens LordaRel carrying the same id.
     */
    public class ReminderReceiver extends Activity {

        private Bundle mSavedState;

        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            Bundle extras = getIntent().getExtras();
            // Stays empty when the intent has no extras; Bundle.getString returns null if extras
            // exist but lack the key, so null can reach both the store and LordaRel.
            String reminder_id = "";

            if (extras != null) {
                reminder_id = extras.getString("reminder_id");
            }

            StorageHelper localStorage = new StorageHelper(this);
            localStorage.saveReminderId(reminder_id);

            Intent intent = new Intent(this, LordaRel.class);
            intent.putExtra("reminder_id", reminder_id);
            startActivity(intent);
            return;
        }

    }
