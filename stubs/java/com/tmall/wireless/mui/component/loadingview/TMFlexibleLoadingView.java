package com.tmall.wireless.mui.component.loadingview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the shopping app's loading view: hidden until asked, a message line, and in the
 * error state a retry button carrying the host's id tm_empty_view_btn_action (0x7f0e039b).
 */
public class TMFlexibleLoadingView extends LinearLayout {
    private final TextView message;
    private final Button retry;

    public TMFlexibleLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        message = new TextView(context);
        message.setTextColor(Color.WHITE);
        retry = new Button(context);
        retry.setId(0x7f0e039b);
        retry.setText("\u91cd\u8bd5");
        addView(message);
        addView(retry);
        setVisibility(GONE);
    }

    public void showLoading() {
        message.setText("\u52a0\u8f7d\u4e2d...");
        retry.setVisibility(GONE);
        setVisibility(VISIBLE);
    }

    public void showErrorView(String text) {
        message.setText(text);
        retry.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        setVisibility(GONE);
    }

    public void setErrorViewClickListener(OnClickListener listener) {
        retry.setOnClickListener(listener);
    }
}
