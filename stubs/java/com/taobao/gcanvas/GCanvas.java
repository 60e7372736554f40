package com.taobao.gcanvas;

import android.app.Activity;

/** Stand-in for the GCanvas SDK: nothing is set up per Activity here, so there is nothing to release. */
public class GCanvas {
    public static void uninitActivity(Activity activity) {
    }
}
