/*
 * Hosts the same AR layout and model type as ARRealizeActivity, but initialises the model with
 * false. It hides the action bar and keeps the screen on. It also forwards configuration changes
 * so the model can refresh its native display parameters. On back, the default handling runs
 * before the model is told.
 */
package com.tmall.wireless.misar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.tmall.wireless.misar.model.ARRealizeModel;
import com.tmall.wireless.module.TMActivity;

import unnamed.AppResourceIds;

public class ARSquareActivity extends TMActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTMActionBarVisiable(false);
        // keep screen on while the AR activity is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(AppResourceIds.LayoutIds.misar_main_activity);
        ((ARRealizeModel)model).init(false);
    }

    protected boolean handleMessageDelegate(int what, Object msg) {
        return false;
    }

    public void createModelDelegate() {
        model = new ARRealizeModel(this);
    }

    /**
     * Runs only for configuration changes the activity handles itself, such as a rotation it
     * declares, so the model updates display parameters instead of the activity being recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ((ARRealizeModel)model).updateNativeDisplayParameters();
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first, then the model is notified, unlike ARRealizeActivity,
        // which skips super.
        super.onBackPressed();
        ((ARRealizeModel)model).onBackPressed();
    }
}
