/*
 * Draws detected faces on top of a view: setFaceKeyPoint stores each face's rectangle and landmark
 * array, and onDraw draws each stored face as a green outlined box with a small circle on every
 * landmark. Only one slot exists, so only the first face is kept. setFaceKeyPoint does not request
 * a redraw itself.
 */
package com.tmall.wireless.face;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class FaceDetectView extends View {

    /**
     * Holds one entry, so landmarks are kept for the first face only; each entry is a flat x,y
     * array.
     */
    protected float [][] faceKeyPoint = new float[1][];
    /**
     * Each entry is {left, top, width, height}, since onDraw adds index 2 to index 0 and index 3
     * to index 1.
     */
    protected int [][] faceRect = new int[1][];
    /**
     * Count as given by the caller; it may exceed the stored slots, so every loop also caps on
     * array length.
     */
    protected int nFace = 0;
    Paint paint = new Paint();
    public FaceDetectView(Context context) {
        super(context);
    }

    public FaceDetectView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    //设置待绘制的人脸框及关键点
    public void setFaceKeyPoint(int[][] rect, float[][] keyPoint, int n, boolean usePP){
        nFace = n;
        // Entries are stored by reference, not copied; an n larger than either array is clipped by
        // the loop bounds.
        for(int i = 0; i < n && i < keyPoint.length && i < faceKeyPoint.length; i++ ){
            faceKeyPoint[i] = keyPoint[i];
        }
        for(int i = 0; i < n && i < rect.length && i < faceRect.length; i++){
            faceRect[i] = rect[i];
        }
    }

    //绘制人脸矩形框以及人脸关键点
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = 3.0f;
        // 68 landmarks laid out as x0,y0,x1,y1..., so an entry needs at least 136 floats; a
        // shorter entry is skipped entirely, box included.
        int len = 68;
        if(faceKeyPoint != null) {
            paint.setColor(Color.GREEN);
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);
            for (int face = 0; face < nFace && face < faceKeyPoint.length; face++)
                if(faceKeyPoint[face] != null && faceKeyPoint[face].length >= len * 2){
                    // Right is left plus width and bottom is top plus height, e.g. {10, 20, 100,
                    // 120} draws from (10, 20) to (110, 140).
                    canvas.drawRect(faceRect[face][0], faceRect[face][1],
                            faceRect[face][0] + faceRect[face][2], faceRect[face][1] + faceRect[face][3], paint);
                    for (int i = 0; i < len; i++) {
                        float newX = faceKeyPoint[face][i * 2];
                        float newY = faceKeyPoint[face][i * 2 + 1];
                        canvas.drawCircle(newX, newY, radius, paint);
                    }
                }
        }
    }

}
