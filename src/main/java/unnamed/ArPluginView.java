/*
 * Combines the camera marker preview from MarkerPreview with a WindVane web view that drives it
 * through JavaScript and receives tracking results as events. Construction takes or creates a web
 * view, builds an anonymous ArMarkerExecutor whose hooks call back into the preview, registers an
 * ArApiPlugin under the name ARPlugin and loads the page. The lifecycle overrides resume, pause or
 * destroy the web view and fire activity events, while onMarkers turns each frame's marker
 * matrices into model-view-projection data sent to the page. Every script call is posted to the
 * main-thread handler.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Color;
import android.hardware.Camera;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.taobao.windvane.webview.IWVWebView;
import android.taobao.windvane.webview.WVWebView;
import android.view.View;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;

@SuppressWarnings("deprecation")
public class ArPluginView extends MarkerPreview {

    /**
     * Every JsEventTask goes through this handler, so script evaluation runs on the main looper
     * whichever thread reports markers.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    public IWVWebView webView;
    private ArMarkerExecutor executor;
    private ArApiPlugin plugin;
    private String url;

    public ArPluginView(Activity activity, FrameLayout container, IWVWebView webView, String url) {
        super(activity, container);
        this.webView = webView;
        this.url = url;
        setupPlugin();
    }

    public ArPluginView(Activity activity, FrameLayout container, String url) {
        super(activity, container);
        // Creating a web view requires WindVane to be initialised; otherwise createWebView throws.
        webView = createWebView(false);
        this.url = url;
        setupPlugin();
    }

    public ArPluginView(Activity activity, FrameLayout container, boolean isUC, String url) {
        super(activity, container);
        webView = createWebView(isUC);
        this.url = url;
        setupPlugin();
    }

    /**
     * Works only after construction, because setupPlugin creates the plugin; it replaces any
     * earlier filter.
     */
    public void setResultFilter(ArResultFilter filter) {
        plugin.filter = filter;
    }

    @Override
    protected void addView(FrameLayout parent) {
        super.addView(parent);

        // Only the two known web view classes are attached and resumed; any other IWVWebView still
        // receives the event.
        if (webView instanceof WVWebView) {
            View realWebView = (View)webView;
            // Attaching is skipped when the view already has a parent, such as a caller-supplied
            // web view that is already in a layout.
            if (realWebView.getParent() == null) {
                ViewUtils.attachView(realWebView, parent);
            }
            ((WVWebView)webView).onResume();
        }
        else if (webView instanceof WVUCWebView) {
            View realWebView = (View)webView;
            if (realWebView.getParent() == null) {
                ViewUtils.attachView(realWebView, parent);
            }
            ((WVUCWebView)webView).onResume();
        }

        // Tells the page it became active, via the main handler.
        mainHandler.post(new JsEventTask(webView, "arpluginappactive", "{}"));
    }

    @Override
    protected void removeView(FrameLayout parent) {
        super.removeView(parent);

        if (webView instanceof WVWebView) {
            ((WVWebView)webView).onPause();
        }
        else if (webView instanceof WVUCWebView) {
            ((WVUCWebView)webView).onPause();
        }

        // Tells the page it went to the background after the web view is paused.
        mainHandler.post(new JsEventTask(webView, "arpluginappbackground", "{}"));
    }

    @Override
    protected void releaseResources() {
        super.releaseResources();

        // Destroys the web view even when the caller supplied it.
        if (webView instanceof WVWebView) {
            ((WVWebView)webView).destroy();
        }
        else if (webView instanceof WVUCWebView) {
            ((WVUCWebView)webView).destroy();
        }
    }

    @Override
    public void onMarkers(int[] viewport, float[] projection, HashMap<String, float[]> markers) {
        // The shared ArSceneData instance is cleared and refilled on each call, so models from the
        // previous frame never carry over.
        ArSceneData frame = ArSceneData.getInstance();
        frame.clear();

        frame.setViewAndProjection(viewport, projection);

        Set<String> keys = markers.keySet();
        // Null matrices are skipped. Each model matrix is premultiplied by the projection (mvp =
        // projection × model) into a fresh 16-float array; no separate view matrix is applied.
        for (String id : keys) {
            if (markers.get(id) != null) {
                float[] modelMatrix = markers.get(id);
                float[] mvp = new float[16];
                Matrix.multiplyMM(mvp, 0, projection, 0, modelMatrix, 0);
                frame.addModel(modelMatrix, mvp, id);
            }
        }
        postResult(frame);
    }

    /**
     * Does nothing when the view was built with a null url.
     */
    public void loadUrl() {
        if (url != null) {
            webView.loadUrl(url);
        }
    }

    //////////////////inner/////////////////////

    private void setupPlugin() {
        // URL parameters are applied to this view before the executor and plugin exist.
        UrlParamHandler.applyParams(url, this);

        // The field is still null during construction, so each view gets its own executor bound to
        // its url and resource path.
        if (executor == null) {
            executor = new ArMarkerExecutor(getAppContext(), url, fetchResourcesPath()) {
                @Override
                protected boolean loadMarkersFile(String datFile) {
                    // Any pending refresh is cancelled before markers are added from the unpacked
                    // file.
                    cancelRefresh();
                    return addMarkers(datFile);
                }

                @Override
                protected void setFrontCamera(boolean isFront) {
                    switchCamera(isFront ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
                }

                @Override
                protected void setQualityMode(boolean isQualityMode) {
                    // Quality maps to preview mode 1 and anything else to 0.
                    ArPluginView.this.setPreviewMode(isQualityMode ? 1 : 0);
                }
            };
        }
        plugin = new ArApiPlugin(executor);
        // The page reaches the plugin under the name ARPlugin; registration happens before the
        // page URL is loaded.
        webView.addJsObject("ARPlugin", plugin);
        loadUrl();
    }

    private IWVWebView createWebView(boolean isUC) {
        if (!WindVaneInit.initialized) {
            throw new RuntimeException("Please init WindVaneSDK");
        }

        if (isUC) {
            WVUCWebView wv = new WVUCWebView(getAppContext());
            wv.setBackgroundColor(Color.TRANSPARENT);
            return wv;
        } else {
            WVWebView wv = new WVWebView(getAppContext());
            wv.setBackgroundColor(Color.TRANSPARENT);
            return wv;
        }
    }

    private void postResult(ArSceneData frame) {
        // A frame without a viewport is not sent.
        if (webView != null && frame != null && frame.getViewport() != null) {
            mainHandler.post(new JsEventTask(webView, "arpluginupdate", frame.toJson()));
        }
    }

    /**
     * Holds the web view weakly and re-checks it when run. It drops the event if the view was
     * collected or if either of the two known web view types reports that it is no longer alive.
     */
    static class JsEventTask implements Runnable {

        WeakReference<IWVWebView> webViewRef;
        String eventName, eventData;

        JsEventTask(IWVWebView webView, String name, String data){
            webViewRef = new WeakReference<>(webView);
            eventName = name;
            eventData = data;
        }
        @Override
        public void run() {
            IWVWebView webView = webViewRef.get();
            if (webView == null) {
                return;
            }
            if (webView instanceof WVWebView && !((WVWebView) webView).isAlive) {
                return;
            }
            if (webView instanceof WVUCWebView && !((WVUCWebView) webView).isLive) {
                return;
            }

            // Empty data falls back to an empty JSON object.
            if (StringUtils.isEmpty(eventData)) {
                eventData = "{}";
            }

            // The name and data are placed between single quotes as they are, so the data must
            // contain no single quote. The call does nothing when window.WindVane is absent.
            String jscall = String.format("window.WindVane && window.WindVane.fireEvent('%s', '%s', null);", eventName, eventData);
            webView.evaluateJavascript(jscall);
        }
    }

}
