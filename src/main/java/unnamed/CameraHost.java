/*
 * Ties a camera view to one Activity's lifecycle by registering application-wide lifecycle and
 * configuration callbacks that filter for that Activity. The constructor builds the view and, if
 * the Activity is already on top, posts a one-time resume to the container. After that, resume,
 * pause and destroy are driven by the callbacks and forward to the subclass hooks addView,
 * removeView and releaseResources. Rotation is cached and re-read on every configuration change,
 * and onRotationChanged is called only when it differs.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.Locale;

/**
 * <p>
 * 托管Activity的生命周期
 */
public abstract class CameraHost {

    private RefreshRunnable refreshTask;
    private String logTag;
    private FrameLayout container;
    public Activity activity;

    protected CameraHost(Activity activity, FrameLayout container) {
        this.activity = activity;
        this.container = container;
        // init runs inside the base constructor, so subclass buildView executes before subclass
        // field initializers and constructor bodies.
        init();
    }

    /**
     * Create running context.
     */
    private void init() {
        if (TraceLog.enabled) log("create ");

        resumed = false;
        activity.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);

        activity.getApplication().registerComponentCallbacks(configCallbacks);
        rotation = getRotation();
        buildView(container);

        // An Activity that is already resumed will not deliver onActivityResumed to callbacks
        // registered now, so a resume is posted to the container's queue instead.
        if (TopActivityChecker.isTopActivity(activity))
            scheduleRefresh();
    }

    private boolean resumed;

    /**
     * @see android.app.Activity#onResume()
     */
    public void resume() {
        // A pending posted resume is dropped first so it cannot run again after this call.
        cancelRefresh();

        // Guards against a double resume from both the posted refresh and the lifecycle callback,
        // so addView runs once per pause/resume cycle.
        if (resumed) {
            if (TraceLog.enabled) log("already resumed ");

            return;
        }

        if (TraceLog.enabled) log("resume ");

        resumed = true;
        addView(container);
    }

    /**
     * @see android.app.Activity#onPause()
     */
    public void pause() {
        if (TraceLog.enabled) log("pause ");

        cancelRefresh();

        // Clearing the flag lets the next resume call addView again.
        resumed = false;

        removeView(container);
    }

    /**
     * @see android.app.Activity#onDestroy()
     */
    public void destroy() {
        if (TraceLog.enabled) log("destroy ");

        cancelRefresh();

        resumed = false;

        // After unregistering, no further lifecycle or rotation events reach this host;
        // releaseResources runs last.
        activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
        activity.getApplication().unregisterComponentCallbacks(configCallbacks);

        releaseResources();
    }

    //旋转
    public int rotation;

    /**
     * Returns the display's Surface.ROTATION_* value, overridden with fixed values for two device
     * models; any exception while checking build properties keeps the display value.
     */
    public int getRotation() {
        Display display = activity.getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        // 部分机型使用固定的旋转值
        try {
            if (Build.MODEL != null) {
                if (Build.MODEL.contains("M9") && Build.BRAND.contains("Meizu")) {
                    rotation = Surface.ROTATION_90;
                } else if (Build.MODEL.toLowerCase(Locale.US).replace(" ", "").contains("nexus5x")) {
                    rotation = Surface.ROTATION_180;
                }
            }
        } catch (Throwable error) {
        }

        return rotation;
    }

    protected final Context getAppContext() {
        return activity.getApplicationContext();
    }

    /**
     * refreshTask is not cleared here, so scheduleRefresh posts the refresh at most once per host.
     */
    protected void cancelRefresh() {
        if (refreshTask != null) {
            container.removeCallbacks(refreshTask);
        }
    }

    private void scheduleRefresh() {
        if (refreshTask == null) {
            refreshTask = new RefreshRunnable(this);
            container.post(refreshTask);
        }
    }

    /**
     * Application-wide callbacks fire for every Activity; each handler compares against the hosted
     * Activity by reference before acting.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new LifecycleAdapter() {
        @Override
        public void onActivityResumed(Activity activity) {
            if (activity == CameraHost.this.activity) {
                resume();
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            if (activity == CameraHost.this.activity) {
                pause();
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (activity == CameraHost.this.activity) {
                destroy();
            }
        }
    };

    private ComponentCallbacks configCallbacks = new ComponentCallbacks() {

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            // Configuration changes that leave the rotation unchanged, such as a locale change, do
            // nothing here.
            int newRotation = getRotation();
            if (rotation != newRotation) {
                rotation = newRotation;
                onRotationChanged(newRotation);
            }
        }

        @Override
        public void onLowMemory() {
        }
    };

    /**
     * Static and holding the host weakly, so a queued refresh does not keep a discarded host
     * reachable; if the host was collected, run does nothing.
     */
    static class RefreshRunnable implements Runnable {
        WeakReference<CameraHost> ref;

        RefreshRunnable(CameraHost host) {
            ref = new WeakReference<CameraHost>(host);
        }

        @Override
        public void run() {
            CameraHost host = ref.get();
            if (host != null) {
                host.resume();
            }
        }
    }

    protected void log(String message) {
        // The tag is the runtime subclass's simple name, resolved on first use.
        if (logTag == null) {
            logTag = getClass().getSimpleName();
        }
        TraceLog.log(logTag, message);
    }

    /**
     * Called once from the constructor, before subclass fields are initialized.
     */
    protected abstract void buildView(FrameLayout container);

    /**
     * Called from destroy after the callbacks are unregistered.
     */
    protected abstract void releaseResources();

    /**
     * Called on each transition into the resumed state.
     */
    protected abstract void addView(FrameLayout container);

    /**
     * Called on every pause, even if resume never ran.
     */
    protected abstract void removeView(FrameLayout container);


    /**
     * Host Activity旋转回调
     */
    protected abstract void onRotationChanged(int rotation);
}
