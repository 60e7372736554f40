/*
 * Shows the shared AR layout full screen, with the action bar hidden and the screen kept on, and
 * drives it through an ARRealizeModel initialised with true. onCreate casts the model field that
 * createModelDelegate fills, so that delegate must have run before onCreate reaches init. The back
 * key is passed to the model.
 */
package com.tmall.wireless.misar;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;

import com.tmall.wireless.module.TMActivity;
import com.tmall.wireless.tidaar.model.ARRealizeModel;

import unnamed.AppResourceIds;

public class ARRealizeActivity extends TMActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTMActionBarVisiable(false);
        // keep screen on while the AR activity is shown
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The layout is set before init, so the model starts only once the view hierarchy exists.
        setContentView(AppResourceIds.LayoutIds.misar_main_activity);
        ((ARRealizeModel)model).init(true);
    }

    /**
     * Returns false for every message, so none is consumed here.
     */
    protected boolean handleMessageDelegate(int what, Object msg) {
        return false;
    }

    public void createModelDelegate() {
        model = new ARRealizeModel(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * super.onBackPressed() is not called, so the model alone handles the back key.
     */
    @Override
    public void onBackPressed() {
        ((ARRealizeModel)model).onBackPressed();
    }
}
