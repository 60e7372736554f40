/*
 * Abstract activity that builds a GlMarkerPreview during creation from hooks a subclass must
 * implement. Because onCreate is final, it always runs beforeOnCreate, then the container,
 * renderer and OpenGL version hooks, then afterOnCreate. Subclass setup therefore has to go in
 * those two callbacks, and getGlARContent returns null until onCreate has run.
 */
package com.telmemex.tmall.ear;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import unnamed.ArRenderer2;
import unnamed.GlMarkerPreview;

public abstract class GLARActivity extends Activity {

    protected static final String TAG = "GLARActivity";


    private GlMarkerPreview glarContent;


    protected abstract void beforeOnCreate();

    protected abstract FrameLayout supplyARContainer();

    protected abstract ArRenderer2 supplyARRender();

    protected abstract int supplyOpenGLVersion();

    protected abstract void afterOnCreate();


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        beforeOnCreate();
        initARContent();
        afterOnCreate();
    }


    /**
     * The container and the renderer must both be non-null, or creation stops with a
     * RuntimeException; the OpenGL version is passed on unchecked.
     */
    private void initARContent() {
        FrameLayout frameLayout = supplyARContainer();
        if (frameLayout == null) {
            throw new RuntimeException("AR container must be supplied!");
        }

        ArRenderer2 arRenderer = supplyARRender();
        if (arRenderer == null) {
            throw new RuntimeException("Render must be supplied!");
        }

        glarContent = new GlMarkerPreview(this, frameLayout, arRenderer
                , supplyOpenGLVersion());
    }

    public GlMarkerPreview getGlARContent(){
        return glarContent;
    }
}
