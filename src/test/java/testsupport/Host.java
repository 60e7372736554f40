package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowNetworkInfo;
import stubserver.StubServer;

/** The host's part of a device for tests and the launcher: cameras, permissions, network, servers, running task. */
public final class Host {
    private static String server;

    private Host() {
    }

    /** A back camera (id 0) and a front camera (id 1), each with previews of 320x240, 640x480 and 1280x720. */
    public static void cameras() {
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id); // the camera's parameters, kept by id until the cameras are set up again
            shadowOf(camera.getParameters()).addSupportedPreviewSize(1280, 720);
            camera.release();
        }
        CameraShadow.last = null;
    }

    public static void grantPermissions() {
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** "wifi", "mobile" or "none". */
    public static void network(String kind) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (!"none".equals(kind)) {
            int type = "wifi".equals(kind) ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                    NetworkInfo.State.CONNECTED);
            shadowOf(cm).setNetworkInfo(type, info);
        }
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Starts the server stand-in on stubs/data once and returns its url (also in tm.server.url). */
    public static synchronized String server() {
        if (server == null) {
            server = StubServer.start(new File(System.getProperty("stubs.data", "stubs/data"))).url();
        }
        System.setProperty("tm.server.url", server);
        return server;
    }

    /** Makes the given Activity class the top of the running task, as the device reports it. */
    public static void runningTask(Class<?> activity) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), activity);
        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setTasks(Collections.singletonList(task));
    }

    /** The usual device: both cameras, permissions granted, Wi-Fi, the server stand-in. */
    public static void device() {
        cameras();
        grantPermissions();
        network("wifi");
        server();
    }

    /**
     * Files of the remote "fileware" config that the app's file manager has already fetched: each named
     * entry's served file (stubs/data/<url path>) in <files dir>/fileware/<name>, as a link to it, since the
     * JVM keys a loaded library by its real path: one copy of a native stand-in (one state) per test JVM.
     */
    public static void fileware(String... names) throws Exception {
        File data = new File(System.getProperty("stubs.data", "stubs/data"));
        JSONArray config = new JSONArray(new String(Files.readAllBytes(new File(data, "config/fileware.json").toPath()), "UTF-8"));
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fileware");
        dir.mkdirs();
        for (int i = 0; i < config.length(); i++) {
            JSONObject entry = config.getJSONObject(i);
            if (Arrays.asList(names).contains(entry.getString("name"))) {
                Files.deleteIfExists(new File(dir, entry.getString("name")).toPath());
                Files.createSymbolicLink(new File(dir, entry.getString("name")).toPath(),
                        new File(data, Uri.parse(entry.getString("url")).getPath()).toPath().toRealPath());
            }
        }
    }
}
