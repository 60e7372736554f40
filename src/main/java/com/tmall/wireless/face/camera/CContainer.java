/*
 * FrameLayout hosting one CCPreview. addCaptureView adds the preview centered with wrap-content
 * size and opens the camera, and removeCaptureView closes and detaches it. While it is measured,
 * the preview gets the parent's size with UNSPECIFIED mode, so its own onMeasure picks its size
 * and may overflow the container. Orientation changes are passed to the current preview as a new
 * config.
 */
package com.tmall.wireless.face.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import unnamed.CameraConfig2;
import unnamed.ViewUtils;

public class CContainer extends FrameLayout {
    private CCPreview preview;

    public CContainer(Context context) {
        super(context);
    }

    /**
     *
     * @param child 需要measure的子view
     * @param parentWidthMeasureSpec 父容器的widthMeasureSpec
     */
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        if(child == preview){
            //CCPreview layout大小，完全依赖于CCPreview的显示区域计算
            child.measure(MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(parentWidthMeasureSpec), MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(parentHeightMeasureSpec), MeasureSpec.UNSPECIFIED));
        }else{
            super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
        }
    }

    public void addCaptureView(CCPreview previewView) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        previewView.setLayoutParams(params);
        // Index 0 places the preview below any other children, so they draw over it.
        ViewUtils.addToParent(previewView, this, 0);

        // Stored before open so measuring and configuration changes reach this preview.
        this.preview = previewView;
        previewView.open();
    }

    public void removeCaptureView(CCPreview previewView) {
        previewView.close(false, 0);
        ViewUtils.detachFromParent(previewView);
        // Cleared so later orientation changes are not sent to a detached preview.
        this.preview = null;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (preview != null) {
            preview.updateConfig(CameraConfig2.fromOrientation(newConfig.orientation));
        }
    }
}
