/*
 * Stand-in for the Utils class of the React Native Firebase package, which needs React Native and
 * Firebase and can't be built here. Only isAppInForeground, from ActivityManager's running
 * processes.
 */
package io.invertase.firebase;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;

public class Utils {

    public static boolean isAppInForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null)
            return false;
        for (RunningAppProcessInfo process : processes) {
            // Matches on importance and name only; React Native Firebase's version also requires a
            // resumed ReactContext when given one.
            if (process.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && context.getPackageName().equals(process.processName))
                return true;
        }
        return false;
    }
}
