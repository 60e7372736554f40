/*
 * Configured by chaining: request, then withRationale, onGranted and onDenied, then start. The
 * rationale and both callbacks are fields read later, so they need to be set before start;
 * whichever outcome comes is run directly. The answer is read through checkPermission when the
 * activity resumes, not from a results callback.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

/**
 * Asks the activity for permissions. The system's permission screen pauses the activity; when it
 * resumes, the answer is read and onGranted or onDenied runs. When the system says a rationale
 * should be shown, it is shown in a dialog first.
 */
public class PermissionRequest {
    private final Activity activity;
    private final String[] permissions;
    private String rationale;
    private Runnable granted;
    private Runnable denied;

    private PermissionRequest(Activity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    public static PermissionRequest request(Activity activity, String[] permissions) {
        return new PermissionRequest(activity, permissions);
    }

    public PermissionRequest withRationale(String rationale) {
        this.rationale = rationale;
        return this;
    }

    public PermissionRequest onGranted(Runnable r) {
        granted = r;
        return this;
    }

    public PermissionRequest onDenied(Runnable r) {
        denied = r;
        return this;
    }

    public void start() {
        boolean explain = false;
        for (String p : permissions) {
            // A rationale is shown if any permission asks for one; with two permissions and one of
            // them true, the dialog appears.
            explain |= activity.shouldShowRequestPermissionRationale(p);
        }
        if (!explain) {
            ask();
            return;
        }
        new AlertDialog.Builder(activity).setMessage(rationale).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ask();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel gives up without asking the system at all.
                        denied.run();
                    }
                }).show();
    }

    private void ask() {
        // Registered before requestPermissions so that the pause caused by the permission screen
        // is observed.
        activity.getApplication().registerActivityLifecycleCallbacks(new LifecycleAdapter() {
            boolean paused;

            @Override
            public void onActivityPaused(Activity a) {
                // Pauses of other activities are ignored, and once set the flag stays set.
                paused |= a == activity;
            }

            @Override
            public void onActivityResumed(Activity a) {
                if (a == activity && paused) {
                    // Unregistered first so the outcome runs once; every permission must be
                    // granted, and a single denial runs denied.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                    boolean all = true;
                    for (String p : permissions) {
                        all &= PermissionChecker.checkPermission(activity, p) == PackageManager.PERMISSION_GRANTED;
                    }
                    (all ? granted : denied).run();
                }
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a == activity) {
                    // A destroyed activity drops the listener, and neither callback runs.
                    activity.getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }
        });
        activity.requestPermissions(permissions, 1);
    }
}
