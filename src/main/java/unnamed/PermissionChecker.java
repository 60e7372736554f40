/*
 * Checks a permission for the calling process by passing its own pid and uid to
 * Context.checkPermission. hasPermission turns that result into a boolean.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public class PermissionChecker {
	public static boolean hasPermission(Context context, String permission) {
		int pid = Process.myPid();
		int uid = Process.myUid();
		return context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_GRANTED;
	}

	/** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
	public static int checkPermission(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}

}
