package com.tmall.wireless.ui.widget;

import android.content.Context;
import android.widget.Toast;

/** Stand-in for the shopping app's toast: a real Toast underneath. */
public class TMToast {
    private final Toast toast;

    private TMToast(Toast toast) {
        this.toast = toast;
    }

    public static TMToast makeText(Context context, CharSequence text, int duration) {
        return new TMToast(Toast.makeText(context, text, duration));
    }

    public void show() {
        toast.show();
    }
}
