/*
 * Reports whether the given activity's class is the top activity of the most recent running task,
 * comparing class names with StringUtils.isEqual.
 */
package unnamed;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

public class TopActivityChecker {
    public static boolean isTopActivity(Activity activity) {
        ActivityManager mActivityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        // Only one task is requested, and tasks.get(0) assumes the list is not empty.
        List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(1);
        ComponentName topActivity = tasks.get(0).topActivity;
        if (StringUtils.isEqual(topActivity.getClassName(), activity.getClass().getName())) {
            return true;
        }
        return false;
    }

}
