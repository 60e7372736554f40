/*
 * Runs one activity under Robolectric, configured by system properties, and reports the result.
 * launch() prepares the host and Intent, then optionally confirms a dialog, makes plug-in calls
 * and taps views, running settle after each step. settle stands in for the device: it creates
 * surfaces, feeds frames from frame() to a previewing camera and drives each GL renderer through
 * render. The report comes from tree walks (print, sent, saveRendered) plus a PNG of the window.
 * CREATED, shared by render and createSurfaces, makes each surface's set-up happen once for the
 * whole process.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.net.Uri;
import android.os.Looper;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.webview.WVWebView;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.tmall.wireless.webview.deprecated.view.TMWebView;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import testsupport.CameraShadow;
import testsupport.Host;
import unnamed.ArRenderer2;

/**
 * The launcher: starts one screen as the host would, on demand (not one of the tests):
 * mvn -q test -Dtest=Launch -Dlaunch.component=CLASS [-Dlaunch.data=URI] [-Dlaunch.extras=k=v,k2=v2]
 * [-Dlaunch.network=wifi|mobile|none] [-Dlaunch.wait=SECONDS] [-Dlaunch.confirm=positive|negative]
 * [-Dlaunch.call=PLUGIN.ACTION:PARAMS[|PLUGIN.ACTION:PARAMS...]] [-Dlaunch.png=FILE] [-Dlaunch.fileware=NAME,NAME]
 * [-Dlaunch.frame=FILE@X,Y[,W][;FILE@X,Y[,W]...]] [-Dlaunch.click=NAME[,NAME...]]
 * PARAMS: a JSON array for a TM plug-in (registerPlugin), a JSON object for a WindVane one (addJsObject).
 * launch.frame lays each file's bytes into the luma plane of every (grey) camera frame from pixel (X,Y) on, in rows
 * of W bytes (default: one row), in place of the bright square in the middle; launch.click taps the views with those resource entry names after the calls, in order.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * Holds views whose surface set-up has run; GL views (render) and other SurfaceViews
     * (createSurfaces) never overlap, because the type checks exclude each other, and nothing is
     * ever removed.
     */
    private static final Set<View> CREATED = new HashSet<>();

    @Test
    public void launch() throws Exception {
        Host.cameras();
        Host.grantPermissions();
        Host.network(System.getProperty("launch.network", "wifi"));
        Host.server();
        // An unknown class name makes Class.forName fail, and a class that is not an Activity
        // fails in asSubclass with ClassCastException; runningTask needs this class, so it comes
        // after.
        Class<? extends Activity> cls = Class.forName(System.getProperty("launch.component")).asSubclass(Activity.class);
        Host.runningTask(cls);
        // The empty default splits into one empty string, so fileware always receives at least one
        // name.
        Host.fileware(System.getProperty("launch.fileware", "").split(","));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        String data = System.getProperty("launch.data", "");
        if (!data.isEmpty()) {
            intent.setData(Uri.parse(data));
        }
        // Each pair splits at its first '=', so values may contain '=' but not ','; pairs without
        // '=' are skipped, and all extras are strings. Example: "a=b=c,d" puts a = "b=c" and drops
        // d.
        for (String pair : System.getProperty("launch.extras", "").split(",")) {
            if (pair.contains("=")) {
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        settle(activity);
        String confirm = System.getProperty("launch.confirm", "");
        // Any value other than "positive" clicks the negative button, and nothing happens when no
        // alert dialog was shown.
        if (!confirm.isEmpty() && ShadowAlertDialog.getLatestAlertDialog() != null) {
            ShadowAlertDialog.getLatestAlertDialog().getButton("positive".equals(confirm)
                    ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
            settle(activity);
        }
        // Splits only at a '|' that is followed by PLUGIN.ACTION and then ':' or the end, so a '|'
        // inside PARAMS stays put: "A.b:[1]|C.d" gives two calls, while "A.b:{"s":"x|y"}" stays
        // one.
        for (String call : System.getProperty("launch.call", "").split("\\|(?=\\w+\\.\\w+(:|$))")) {
            if (!call.isEmpty()) {
                WVCallBackContext answer = call(activity.getWindow().getDecorView(), call);
                settle(activity);
                System.out.println("call " + call + " -> " + (answer == null ? "no web view has that plug-in" : answer.answers));
            }
        }
        for (String name : System.getProperty("launch.click", "").split(",")) {
            if (!name.isEmpty()) {
                View view = find(activity.getWindow().getDecorView(), name);
                System.out.println("click " + name + (view == null ? ": no such view" : view.performClick() ? "" : ": not clickable"));
                settle(activity);
            }
        }
        System.out.println("screen " + cls.getName() + (activity.isFinishing() ? " (finishing)" : ""));
        print(activity.getWindow().getDecorView(), "  ");
        sent(activity.getWindow().getDecorView());
        if (CameraShadow.last != null) {
            System.out.println("camera " + ShadowCamera.getLastOpenedCameraId() + (ShadowCamera.getLastOpenedCameraId() == 0 ? " (back)" : " (front)")
                    + (shadowOf(CameraShadow.last).isPreviewing() ? " previewing" : " not previewing"));
        }
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        View root = activity.getWindow().getDecorView();
        // The screenshot needs a laid-out window; with zero width or height none is written,
        // though GL renders are still saved below.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            String png = System.getProperty("launch.png", "target/launch.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png);
        }
        saveRendered(root);
    }

    /** Calls PLUGIN.ACTION:PARAMS on the first web view below the view that has the plug-in, as a page would. */
    private static WVCallBackContext call(View view, String call) throws Exception {
        // Expects a '.' after the plug-in name; ACTION runs to the first ':' or the end, and
        // PARAMS defaults to "{}". Example: "FacePlugin.start" gives FacePlugin, start, {}.
        String name = call.substring(0, call.indexOf('.'));
        String action = call.substring(call.indexOf('.') + 1, call.indexOf(':') < 0 ? call.length() : call.indexOf(':'));
        String params = call.indexOf(':') < 0 ? "{}" : call.substring(call.indexOf(':') + 1);
        // PARAMS starting with '[' can only reach a TM plug-in and anything else only a WindVane
        // one, so a call without PARAMS always goes to WindVane.
        if (view instanceof TMWebView && params.startsWith("[") && ((TMWebView) view).plugins.containsKey(name)) {
            return ((TMWebView) view).callTMPlugin(name, action, params);
        }
        if (view instanceof WVWebView && !params.startsWith("[") && ((WVWebView) view).jsObjects.containsKey(name)) {
            return ((WVWebView) view).callPlugin(name, action, params);
        }
        // Depth-first, checking a view before its children, so the first matching web view in tree
        // order answers, and null means none did.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WVCallBackContext answer = call(((ViewGroup) view).getChildAt(i), call);
            if (answer != null) {
                return answer;
            }
        }
        return null;
    }

    /**
     * Lets background work and the main looper run for launch.wait seconds, as the device would: surfaces are created
     * once laid out, the previewing camera delivers frames and each GL view's renderer draws.
     */
    private static void settle(Activity activity) throws Exception {
        // launch.wait may be fractional: "0.5" gives 500 ms, and the default 3 gives 3000 ms; the
        // do-while still runs one round with a wait of 0.
        long end = System.currentTimeMillis() + (long) (1000 * Double.parseDouble(System.getProperty("launch.wait", "3")));
        do {
            // Surfaces come first, so callbacks such as SurfaceCallback can start the camera
            // preview before this round's frame is fed.
            createSurfaces(activity.getWindow().getDecorView());
            Camera camera = CameraShadow.last;
            if (camera != null && shadowOf(camera).isPreviewing()) {
                Camera.Size size = camera.getParameters().getPreviewSize();
                shadowOf(camera).invokePreviewCallback(frame(size.width, size.height));
            }
            render(activity.getWindow().getDecorView());
            // Advances the main looper by 100 ms of virtual time, then sleeps 100 ms of real time
            // so background threads can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        } while (System.currentTimeMillis() < end);
    }

    private static GLSurfaceView.Renderer renderer(View view) throws Exception {
        // GLSurfaceView keeps its renderer in the private field mRenderer, read here by
        // reflection; the result can be null, which render checks.
        Field field = GLSurfaceView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        return (GLSurfaceView.Renderer) field.get(view);
    }

    /** Saves what each GL view's renderer drew last (a renderer with getBitmap()), which the host's screenshot lacks. */
    private static void saveRendered(View view) throws Exception {
        if (view instanceof GLSurfaceView) {
            Object renderer = renderer(view);
            Bitmap frame = null;
            try {
                // NoSuchMethodException means the renderer has no getBitmap; NullPointerException
                // comes from a view with no renderer.
                frame = (Bitmap) renderer.getClass().getMethod("getBitmap").invoke(renderer);
            } catch (NoSuchMethodException | NullPointerException e) {
                // a renderer that keeps no picture
            }
            if (frame != null) {
                // Each GL view gets its own file: target/launch.png and view id 7 give
                // target/launch-gl7.png.
                String png = System.getProperty("launch.png", "target/launch.png").replace(".png", "-gl" + view.getId() + ".png");
                try (FileOutputStream out = new FileOutputStream(png)) {
                    frame.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("rendered by the GL view: " + frame.getWidth() + "x" + frame.getHeight() + " " + png);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            saveRendered(((ViewGroup) view).getChildAt(i));
        }
    }

    /** An NV21 frame: grey, with a bright square in the middle, or, with launch.frame, its files laid into the luma plane. */
    private static byte[] frame(int width, int height) throws Exception {
        // NV21 is a full-size luma plane plus half as many bytes of interleaved chroma: 640x480
        // gives 307200 + 153600 = 460800 bytes, all set to 128 below, which is mid-grey.
        byte[] frame = new byte[width * height * 3 / 2];
        Arrays.fill(frame, (byte) 128);
        // The square (luma 230, middle third of rows and columns, e.g. rows 160-319 and columns
        // 213-425 at 640x480) is drawn only when launch.frame is empty.
        for (int y = height / 3; y < height * 2 / 3 && System.getProperty("launch.frame", "").isEmpty(); y++) {
            Arrays.fill(frame, y * width + width / 3, y * width + width * 2 / 3, (byte) 230);
        }
        for (String spec : System.getProperty("launch.frame", "").split(";")) {
            if (spec.contains("@")) {
                byte[] bytes = Files.readAllBytes(Paths.get(spec.substring(0, spec.lastIndexOf('@'))));
                String[] at = spec.substring(spec.lastIndexOf('@') + 1).split(",");
                int x = Integer.parseInt(at[0].trim()), y = Integer.parseInt(at[1].trim());
                // The path ends at the last '@', so a path containing '@' still works; without W
                // the row width is the file's length, putting all bytes on one row.
                int w = at.length > 2 ? Integer.parseInt(at[2].trim()) : bytes.length;
                for (int i = 0; i < bytes.length; i++) {
                    // Byte i lands at row y + i/w, column x + i%w; bytes past the right or bottom
                    // edge are dropped, so only the luma plane is written. Example: 6 bytes at
                    // 10,20,3 fill columns 10-12 of rows 20 and 21.
                    if (y + i / w < height && x + i % w < width) {
                        frame[(y + i / w) * width + x + i % w] = bytes[i];
                    }
                }
            }
        }
        return frame;
    }

    /** The view below the given one whose id has that resource entry name. */
    private static View find(View view, String name) {
        // Depth-first with the view itself first; the first match wins, and views without an id
        // never match.
        if (name.equals(name(view))) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Prints what each web view was sent (the latest script of each page event, numbers to two decimals, cut to a readable length) and, for a
     * GL view with an AR renderer, the markers last handed to it with their model matrix's translation.
     */
    @SuppressWarnings("unchecked")
    private static void sent(View view) throws Exception {
        if (view instanceof WVWebView) {
            Map<String, String> latest = new LinkedHashMap<>();
            for (String script : ((WVWebView) view).evaluatedScripts) {
                // "fireEvent('" is 11 characters long, so the key is the event name up to the next
                // quote: "...fireEvent('FacePlugin.faces', ..." gives FacePlugin.faces.
                int at = script.indexOf("fireEvent('");
                // A later script for the same event replaces the earlier one but keeps its first
                // position in the LinkedHashMap; scripts without fireEvent are keyed by
                // themselves, so each distinct one prints once.
                latest.put(at < 0 ? script : script.substring(at + 11, script.indexOf('\'', at + 11)), script);
            }
            for (String script : latest.values()) {
                // Extra digits are cut, not rounded: "0.12789" prints as "0.12".
                script = script.replaceAll("(\\.\\d\\d)\\d+", "$1"); // numbers to two decimals
                System.out.println("sent to the page: " + (script.length() > 1000 ? script.substring(0, 1000) + "..." : script));
            }
        }
        if (view instanceof GLSurfaceView && renderer(view) instanceof ArRenderer2) {
            Field field = ArRenderer2.class.getDeclaredField("markers");
            field.setAccessible(true);
            Map<String, float[]> markers = (Map<String, float[]>) field.get(renderer(view));
            StringBuilder line = new StringBuilder("markers handed to the renderer:");
            for (Map.Entry<String, float[]> marker : markers == null ? Collections.<String, float[]>emptyMap().entrySet() : markers.entrySet()) {
                float[] m = marker.getValue();
                // Indices 12, 13 and 14 hold the translation of a column-major 4x4 matrix, as
                // OpenGL lays it out; a null map prints the heading alone.
                line.append(String.format(" %s at (%.1f, %.1f, %.1f)", marker.getKey(), m[12], m[13], m[14]));
            }
            System.out.println(line);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sent(((ViewGroup) view).getChildAt(i));
        }
    }

    /** Draws a frame with each GL view's renderer on this thread, as its GL thread would on a device. */
    private static void render(View view) throws Exception {
        if (view instanceof GLSurfaceView) {
            GLSurfaceView.Renderer renderer = renderer(view);
            if (renderer != null) {
                // The first visit to a view gets onSurfaceCreated and onSurfaceChanged; every
                // later visit only draws.
                if (CREATED.add(view)) {
                    renderer.onSurfaceCreated(null, null);
                    // A view not yet laid out has 0 width or height, so the size is raised to at
                    // least 1x1.
                    renderer.onSurfaceChanged(null, Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
                }
                renderer.onDrawFrame(null);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            render(((ViewGroup) view).getChildAt(i));
        }
    }

    private static void createSurfaces(View view) {
        // GL views are left to render; each other SurfaceView is set up once, the CREATED check
        // coming last so only such views enter the set.
        if (view instanceof SurfaceView && !(view instanceof GLSurfaceView) && CREATED.add(view)) {
            // The holder returns a Surface backed by a SurfaceTexture, so code asking the holder
            // for its surface gets a real object.
            ShadowSurfaceView.FakeSurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
                final Surface surface = new Surface(new SurfaceTexture(false));

                @Override
                public Surface getSurface() {
                    return surface;
                }
            };
            // The callback list is copied, so callbacks that add or remove callbacks during the
            // calls do not disturb the loop.
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks())) {
                // surfaceCreated comes before surfaceChanged, as the platform orders them;
                // SurfaceCallback does its work only in surfaceChanged, so without that call the
                // camera would not preview.
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.RGBA_8888, Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            createSurfaces(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The resource entry name of the view's id (its number where it has none), or null without an id. */
    private static String name(View view) {
        if (view.getId() <= 0) {
            return null;
        }
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return String.valueOf(view.getId());
        }
    }

    private static void print(View view, String indent) {
        String id = name(view) == null ? "" : " #" + name(view);
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String shown = view.getVisibility() == View.VISIBLE ? "" : view.getVisibility() == View.GONE ? " (gone)" : " (invisible)";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + shown);
        // Children of a gone or invisible group are not printed, since none of them can be shown.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
