package com.tmall.wireless.module;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for the shopping app's base screen: a support FragmentActivity that creates its model
 * through createModelDelegate() in onCreate and forwards resume, pause and destroy to it.
 */
public class TMActivity extends FragmentActivity {
    protected TMModel model;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        createModelDelegate();
    }

    public void createModelDelegate() {
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (model != null) {
            model.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (model != null) {
            model.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (model != null) {
            model.onDestroy();
        }
        super.onDestroy();
    }

    public void setTMActionBarVisiable(boolean visible) {
        ActionBar actionBar = getActionBar();
        if (actionBar != null && visible) {
            actionBar.show();
        } else if (actionBar != null) {
            actionBar.hide();
        }
    }

    public boolean isDestroy() {
        return isDestroyed();
    }
}
