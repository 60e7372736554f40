/*
 * Checks camera-feature permissions at runtime on API 23 and above. If any of the given
 * permissions is missing, it starts a request with a rationale and returns false; otherwise it
 * returns true. Both the grant and the denial callbacks show a toast and finish the activity. The
 * activity is held through a weak reference so that the pending request does not keep it
 * reachable.
 */
package unnamed;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import com.tmall.wireless.common.application.TMGlobals;
import com.tmall.wireless.ui.widget.TMToast;

import java.lang.ref.WeakReference;

public class PermissionHelper {
    // 获取必要权限
    public static boolean requestCameraPermissions(final Activity context, String[] permissions) {
        // Below API 23, permissions are granted at install time, so no runtime check is made.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            int grantedCount = 0; // 已授权的权限数
            for (String permission:permissions) {
                int permissionCheck = PermissionChecker.checkPermission(context, permission);
                if(permissionCheck == PackageManager.PERMISSION_GRANTED){
                    grantedCount++;
                }
            }
            // An empty array gives 0 < 0, which is false, so the method returns true without
            // requesting anything.
            if(grantedCount<permissions.length){
                final WeakReference<Activity> weakReference = new WeakReference<>(context);
                PermissionRequest.request(context, permissions)
                        .withRationale("本功能需要系统授权摄像头和读写文件的权限")
                        .onGranted(new Runnable() {
                            @Override
                            public void run() {
                                TMToast.makeText(TMGlobals.getApplication(), "权限获取成功", 1000).show();
                                Activity activity = weakReference.get();
                                if(null != activity && !activity.isFinishing()){
                                    // The activity is finished even after a grant, so the caller
                                    // does not continue in it.
                                    activity.finish();
                                }
                            }
                        })
                        .onDenied(new Runnable() {
                            @Override
                            public void run() {
                                String tips = "";
                                // Only the camera permission is rechecked: if it is granted, the
                                // denial is blamed on file access.
                                int permissionCheck = PermissionChecker.checkPermission(TMGlobals.getApplication(), "android.permission.CAMERA");
                                if(permissionCheck != PackageManager.PERMISSION_GRANTED){
                                    tips = "获取摄像头系统权限失败";
                                } else {
                                    tips = "获取文件读写权限失败";
                                }
                                TMToast.makeText(TMGlobals.getApplication(), tips, 1000).show();
                                Activity activity = weakReference.get();
                                if(null != activity && !activity.isFinishing()){
                                    activity.finish();
                                }
                            }
                        })
                        .start();
                // False means a request is pending; its outcome is reported only through the
                // callbacks above.
                return false;
            } else {
                return true;
            }
        }
        return true;
    }
}
