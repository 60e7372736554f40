package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static unnamed.TidaArScreenTest.waitFor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.util.Base64;
import android.view.Surface;
import com.alibaba.fastjson.JSON;
import com.tmall.wireless.misar.ARRealizeActivity;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import testsupport.Host;

/** The rules the TidaAR screen and plug-in rest on. */
@RunWith(RobolectricTestRunner.class)
public class TidaArRulesTest {
    static final File LIBRARY_ZIP = new File("target/native/MisAR.zip");
    final List<String> events = new CopyOnWriteArrayList<>();
    Boolean answer;
    /**
     * Records each callback as a short word; onConfirm passes the answer field to confirmDownload,
     * so each prepare() call decides in advance whether a download is allowed.
     */
    final SoPrepareManager.SoPrepareListener listener = new SoPrepareManager.SoPrepareListener() {
        public void onLoaded() {
            events.add("loaded");
        }

        public void onState(int state) {
            events.add("state" + state);
        }

        public void onError(String msg) {
            events.add("error");
        }

        public void onConfirm(SoPrepareManager.DownloadConfirm confirm) {
            events.add("confirm");
            confirm.confirmDownload(answer);
        }
    };

    String prepare(Boolean confirm) throws Exception {
        events.clear();
        answer = confirm;
        SoPrepareManager manager = new SoPrepareManager();
        manager.setListener(listener);
        manager.start();
        // Waits until the preparation reports loaded or error, the two ways it ends.
        waitFor(() -> events.contains("loaded") || events.contains("error"));
        return String.join(" ", events);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static byte[] zip(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            // Arguments come as name, content pairs, so zip("a", "1") makes one entry named a
            // holding 1.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes());
            }
        }
        return bytes.toByteArray();
    }

    static String b64(byte[] data) {
        // NO_WRAP keeps the whole archive on one line, as a single parameter string.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    @Test
    public void libraryComesFromTheConfiguredZipTheLoadedOneTheCachedZipOrADownload() throws Exception {
        Host.device();
        File library = new File(ArFiles.tidaSoPath), cached = new File(ArFiles.zipPath);
        File configured = new File(app().getFilesDir(), "fileware/MisAR.zip");
        configured.getParentFile().mkdirs();
        library.delete();
        // From the configured copy, with no unpacked library, the listener sees state1 and then
        // loaded.
        Files.copy(LIBRARY_ZIP.toPath(), configured.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals("state1 loaded", prepare(null));
        assertTrue(library.exists());

        // An unreachable server url from here on shows that the next cases need no download.
        System.setProperty("tm.server.url", "http://127.0.0.1:1");
        // The library unpacked just before is loaded directly, with no state event.
        assertEquals("loaded", prepare(null));
        // A stored failed check for the unpacked library makes preparation unpack the cached zip
        // again (state1) before loading.
        KeyValueStore.put("FileDownloadCheck", ArFiles.tidaSoPath, "f00e3bf8aa183b55d0c950c8ce9d584d569b52e30Error");
        Files.copy(LIBRARY_ZIP.toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
        assertEquals("state1 loaded", prepare(null));
        library.delete();
        Files.write(cached.toPath(), "not a zip".getBytes());
        // A cached file that is not a zip makes the unpack step fail, ending in error.
        assertEquals("state1 error", prepare(null));
        // With the confirm answered false, the download is refused and preparation ends in error.
        assertEquals("confirm error", prepare(false));
        Host.server();
        // With the stub server back and the download accepted, the listener sees confirm, state0
        // and state1 before loaded.
        assertEquals("confirm state0 state1 loaded", prepare(true));

        library.delete();
        waitFor(configured::exists); // fetched again in the background (the first unzip removed it): let it land first
        configured.delete();
        // On mobile data, with neither the library nor the configured copy present, the screen
        // shows a dialog; its negative button refuses, and the Activity finishes with the toast
        // asserted below.
        Host.network("mobile");
        Host.runningTask(ARRealizeActivity.class);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tmall://page.tm/ar?pageFlag=AR&url=http%3A%2F%2Fa.example%2Fp"));
        ARRealizeActivity activity = Robolectric.buildActivity(ARRealizeActivity.class, intent).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(activity::isFinishing);
        assertEquals("亲,数据初始化异常", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutCameraPermissionTheScreenAsksThenFinishesWithTheAnswer() throws Exception {
        Host.device();
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tmall://page.tm/ar?pageFlag=AR&url=http%3A%2F%2Fa.example%2Fp"));
        ActivityController<ARRealizeActivity> controller = Robolectric.buildActivity(ARRealizeActivity.class, intent).setup();
        // Without the permission, the screen requests CAMERA.
        assertEquals(Manifest.permission.CAMERA, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        Host.grantPermissions();
        // The grant is read on resume, and the screen finishes with the toast asserted below.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        assertEquals("权限获取成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void markerZipIsCheckedThenUnzippedIntoThePagesFolder() throws Exception {
        Host.device();
        List<String> loaded = new CopyOnWriteArrayList<>();
        File work = new File(app().getCacheDir(), "work"), dir = new File(work, "shop.example_8080/ar/page.html");
        // Records every markers.dat path the executor tries to load and stubs out the camera
        // setters, so only archive handling is tested.
        ArMarkerExecutor executor = new ArMarkerExecutor(app(), "http://shop.example:8080/ar/page.html", work.getPath()) {
            protected boolean loadMarkersFile(String datFile) {
                loaded.add(datFile);
                return new File(datFile).exists();
            }

            protected void setFrontCamera(boolean isFront) {
            }

            protected void setQualityMode(boolean isQualityMode) {
            }
        };
        byte[] markers = Files.readAllBytes(TidaArScreenTest.MARKERS.toPath());
        assertSame(ArResults.SUCCESS, executor.loadMarkers(b64(markers)));
        assertEquals(new File(dir, "markers.dat").getPath(), loaded.get(0));
        // An archive with an entry whose name climbs out with ../ is rejected whole, and none of
        // its entries, not even a.dat, may be written.
        assertSame(ArResults.DAT_INVALID, executor.loadMarkers(b64(zip("a.dat", "1", "../escaped", "x"))));
        assertFalse(new File(dir, "a.dat").exists() || new File(dir.getParentFile(), "escaped").exists() || new File(dir, "hiro").exists());
        assertSame(ArResults.DAT_INVALID, executor.loadMarkers(b64("not a zip".getBytes())));
        byte[] damaged = zip("markers.dat", "1\n\nhiro\n");
        // 30 is the fixed length of a zip local file header, so this index is the first byte after
        // the entry name.
        damaged[30 + "markers.dat".length()] = -1; // the entry's data starts with an invalid deflate block
        assertSame(ArResults.DAT_INVALID, executor.loadMarkers(b64(damaged)));
        // The remote load answers success at once; the download and unpack finish later, which the
        // next wait covers.
        assertSame(ArResults.SUCCESS, executor.loadMarkersRemote(Host.server() + "/tidaar/markers.zip"));
        waitFor(() -> loaded.size() == 2 && new File(dir, "hiro").exists());
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA);
        // Once the camera permission is denied, even a valid archive is answered with OTHER_ERROR.
        assertTrue(executor.loadMarkers(b64(markers)).toJsonString().contains("OTHER_ERROR"));
    }

    @Test
    public void resultKnownBeforeTheWaitIsTakenAtOnce() throws Exception {
        // the waits of saveImageToAlbum's download and uploadToCdn's upload, answered before they begin
        long start = System.currentTimeMillis();
        DownloadWaiter download = new DownloadWaiter();
        // Because complete() comes first, waitForResult() must return at once instead of after its
        // 30000 ms limit; the 10-second check at the end catches a full wait.
        download.complete(true);
        download.waitForResult(30000L);
        assertTrue(download.downloadSucceeded);
        // UploadWaiter is an inner class, so its constructor takes the enclosing CdnUploader, and
        // setAccessible is needed because the constructor is not visible to the test.
        Constructor<CdnUploader.UploadWaiter> waiter = CdnUploader.UploadWaiter.class.getDeclaredConstructor(CdnUploader.class);
        waiter.setAccessible(true);
        CdnUploader.UploadWaiter upload = waiter.newInstance(new CdnUploader());
        upload.onResult("http://cdn.example/a.jpg");
        upload.await();
        assertEquals("http://cdn.example/a.jpg", upload.getUrl());
        assertTrue(System.currentTimeMillis() - start < 10000);
    }

    @Test
    public void relativePathOfATargetOutsideTheBaseClimbsOutOfIt() {
        // From /a, /x/y is reached by going up one level, hence ../x/y; with the relative base a,
        // the absolute target comes back unchanged.
        assertEquals("../x/y", FileUtils.buildRelativePath("/a", "/x/y"));
        assertEquals("/x/y", FileUtils.buildRelativePath("a", "/x/y"));
    }

    /** The engine with the stand-in library, and the marker zip unpacked under its resources folder: the markers.dat path. */
    public static String engine() throws Exception {
        Host.device();
        File cached = new File(ArFiles.zipPath);
        cached.getParentFile().mkdirs();
        Files.copy(LIBRARY_ZIP.toPath(), cached.toPath(), StandardCopyOption.REPLACE_EXISTING);
        new File(ArFiles.tidaSoPath).delete(); // unpacked afresh: a loaded library's file is never rewritten
        // Unpacks the cached zip into the AR folder so the native bridge can load the fresh
        // library file.
        ArFiles.unzipArchive(ArFiles.arDir + File.separator, ArFiles.zipName, ArFiles.arDir + File.separator);
        NativeBridge.load();
        CachePath.init(app());
        String dir = CachePath.path + File.separator + "rules";
        FileUtils.unzip(TidaArScreenTest.MARKERS.getPath(), dir);
        return dir + File.separator + "markers.dat";
    }

    /** What the session's callback gets for frames showing the marker ("markers:signs of the projection's x and y columns"), or null. */
    static String next(ArManager manager, BlockingQueue<String> seen) throws Exception {
        seen.clear();
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Writes the marker's signature at the start of row 10 of a blank 640x480 NV21 frame
        // (460800 bytes), so the frame counts as showing the marker.
        System.arraycopy("TIDAAR-HIRO-MARKER".getBytes(), 0, frame, 640 * 10, 18);
        // Up to 20 frames, each followed by a 50 ms wait, so about one second passes before null
        // is returned.
        for (int i = 0; i < 20; i++) {
            manager.processFrame(frame);
            String got = seen.poll(50, TimeUnit.MILLISECONDS);
            if (got != null) {
                return got;
            }
        }
        return null;
    }

    @Test
    public void markersBelongToTheirSessionAndTheProjectionFollowsOrientationAndFacing() throws Exception {
        String dat = engine();
        BlockingQueue<String> seen = new LinkedBlockingQueue<>();
        // Encodes each callback as the tracked names plus the signs of projection entries 0, 1, 4
        // and 5: the first two rows of the x and y columns in column-major order.
        ArManager.ArCallback callback = (viewPort, projection, markers) -> {
            StringBuilder signs = new StringBuilder(markers.keySet() + ":");
            for (int i : new int[]{0, 1, 4, 5}) {
                signs.append(projection[i] > 0 ? "+" : projection[i] < 0 ? "-" : "0");
            }
            seen.add(signs.toString());
        };
        ArManager manager = ArManager.instance;
        manager.start(640, 480, false, 1, new int[4], "A", callback);
        manager.addMarkerFromConfig("B", dat);
        // Markers added to session B are not seen while only A is running.
        assertNull(next(manager, seen));
        manager.start(640, 480, false, 1, new int[4], "B", callback);
        assertEquals("[hiro]:+00+", next(manager, seen));
        manager.stop("A");
        // Stopping A leaves B tracking, so sessions are independent.
        assertEquals("[hiro]:+00+", next(manager, seen));
        manager.removeMarkers("B");
        assertNull(next(manager, seen));

        // Odd i means the front camera, and i/2 is the orientation from 0 to 3; i=3 is the front
        // camera at orientation 1 and expects -00+, the back camera's +00+ with the x sign
        // flipped.
        String[] expected = {"0-+0", "0++0", "+00+", "-00+", "0+-0", "0--0", "-00-", "+00-"};
        manager.addMarkerFromConfig("P", dat);
        for (int i = 0; i < 8; i++) {
            manager.start(640, 480, i % 2 == 1, i / 2, new int[4], "P", callback);
            assertEquals("[hiro]:" + expected[i], next(manager, seen));
        }
        manager.stop("P");

        File named = new File(new File(dat).getParentFile(), "m"); // a marker named with the first letters of markers.dat
        named.mkdirs();
        // A two-marker config naming mandala and gone, where mandala is a copy of the hiro data.
        Files.write(new File(named, "markers.dat").toPath(), "2\n\nmandala\nNFT\ngone\nNFT\n".getBytes());
        Files.copy(new File(named.getParentFile(), "hiro").toPath(), new File(named, "mandala").toPath(), StandardCopyOption.REPLACE_EXISTING);
        Files.write(new File(named, "gone").toPath(), "GONE".getBytes());
        manager.addMarkerFromConfig("M", new File(named, "markers.dat").getPath());
        // Session M has not started, so its markers are not tracked yet.
        assertNull(next(manager, seen));
        new File(named, "gone").delete(); // the session's last marker then fails to load: the others still track
        manager.start(640, 480, false, 1, new int[4], "M", callback);
        assertEquals("[mandala]:+00+", next(manager, seen));
        manager.stop("M");
    }

    @Test
    public void cameraConfigChangesReopenOrRestartThePreview() throws Exception {
        Host.cameras();
        CameraConfig2 config = new CameraConfig2.Builder().build();
        // applyChanges returns a bit mask of what changed: a new size alone gives 4.
        assertEquals(4, config.applyChanges(new CameraConfig2.Builder().setSize(1280, 720).setRotation(0).build()));
        // Type and rotation change while the size stays 1280x720, so bits 1 and 8 are set but not
        // 4.
        assertEquals(1 | 8, config.applyChanges(new CameraConfig2.Builder().setType(1).setRotation(1).setSize(1280, 720).build()));
        assertEquals(8, config.applyChanges(CameraConfig2.fromOrientation(Configuration.ORIENTATION_PORTRAIT)));
        // null changes nothing and gives 0.
        assertEquals(0, config.applyChanges(null));

        List<String> seen = new CopyOnWriteArrayList<>();
        CameraManager2 camera = new CameraManager2(new CameraManager2.CameraListener() {
            public void onCameraStopped() {
                seen.add("stopped");
            }

            public void onFrame(byte[] data) {
            }

            public void onCameraStarted(int width, int height, int faceType, int fps) {
                seen.add(width + "x" + height + (faceType == 1 ? " front" : " back"));
            }
        }, new CameraConfig2.Builder().build());
        // The camera ids must be known before the preview opens one.
        CameraUtils.init();
        camera.setPreviewDisplay(null);
        camera.startPreview();
        // The default config opens the back camera at 640x480.
        waitFor(() -> seen.contains("640x480 back"));
        camera.updateConfig(new CameraConfig2.Builder().setType(1).build());
        waitFor(() -> seen.contains("640x480 front"));
        camera.updateConfig(new CameraConfig2.Builder().setSize(320, 240).build());
        waitFor(() -> seen.contains("320x240 front"));
        camera.updateConfig(new CameraConfig2.Builder().setType(0).setSize(1280, 720).build()); // reopened, then sized
        waitFor(() -> seen.contains("1280x720 back"));
        camera.closeCamera();
        waitFor(() -> seen.get(seen.size() - 1).equals("stopped"));
        camera.updateConfig(new CameraConfig2.Builder().setSize(800, 600).build()); // a size the camera lacks: the nearest it has
        camera.setPreviewDisplay(null);
        camera.startPreview();
        waitFor(() -> seen.lastIndexOf("640x480 back") > seen.indexOf("1280x720 back"));
        camera.closeCamera();
        waitFor(() -> seen.get(seen.size() - 1).equals("stopped"));
        // Each startPreview is preceded by a stop, a switch of camera brings two stops before the
        // next start, and a size change alone brings one.
        assertEquals("[stopped, 640x480 back, stopped, stopped, 640x480 front, stopped, 320x240 front, stopped, stopped, 1280x720 back, "
                + "stopped, stopped, 640x480 back, stopped]", seen.toString());
    }

    /** CameraUtils set up afresh for the device's cameras. */
    static void findCameras() {
        // CameraUtils keeps its camera ids in static fields, and they are reset along with the
        // initialized flag so that init() reads the device again.
        ReflectionHelpers.setStaticField(CameraUtils.class, "initialized", false);
        ReflectionHelpers.setStaticField(CameraUtils.class, "frontCameraId", -1);
        ReflectionHelpers.setStaticField(CameraUtils.class, "backCameraId", -1);
        assertTrue(CameraUtils.init());
    }

    @Test
    public void frontCameraOpensWhateverItsId() {
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Here the front camera has id 0, the reverse of Host.cameras().
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(id, info);
        }
        findCameras();
        try {
            CameraUtils.openCamera(true).first.release();
            assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        } finally {
            // Restores the usual two cameras and their ids so later tests find them again.
            Host.cameras();
            findCameras();
        }
    }

    /** The plug-in's answer to action with params while the preview hands over frames at that display rotation (none when null). */
    static String picture(String action, String params, Integer rotation) throws Exception {
        ListenerHub hub = new ListenerHub();
        WVCallBackContext callback = new WVCallBackContext(null);
        // handleAction returns true for an action it knows; the answer arrives later on the
        // callback.
        assertTrue(new PictureBridge(app(), hub).handleAction(action, params, callback));
        // Each poll pushes a 640x480 frame at the given rotation; with a null rotation no frame
        // arrives, and the answer is an error.
        waitFor(() -> !callback.answers.isEmpty(), () -> {
            if (rotation != null) {
                hub.notifyFrame(new int[4], 640, 480, 0, false, new byte[640 * 480 * 3 / 2], rotation);
            }
        });
        return callback.answers.get(0);
    }

    static String size(String answer) {
        // Skips the 8-character status prefix, such as "success:", to parse the JSON and decode
        // its base64 JPEG.
        byte[] jpeg = Base64.decode(JSON.parseObject(answer.substring(8)).getString("result"), 0);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Reads only the JPEG's dimensions, without decoding its pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        return bounds.outWidth + "x" + bounds.outHeight;
    }

    @Test
    public void picturesAreTurnedAndCroppedToTheScreenThenAnsweredOrUploaded() throws Exception {
        Host.device();
        CameraUtils.init();
        assertTrue(picture("takeCameraPicture", "{}", null).contains("CAMERA_NOT_READY"));
        assertEquals("320x470", size(picture("takeCameraPicture", "{}", 0)));
        // maxWH bounds the longer side: 320x470 scales to 217x320, 320*320/470 rounded down.
        assertEquals("217x320", size(picture("takeCameraPicture", "{\"maxWH\":320}", 0)));
        assertEquals("163x240", size(picture("takeCameraPicture", "{\"maxWH\":320}", Surface.ROTATION_90))); // a landscape frame, not turned
        // An uploaded picture is answered with a url under the stub server's /uploads/ path.
        assertTrue(picture("takeCameraPicture", "{\"uploadToCdn\":true}", 0).contains(Host.server() + "/uploads/"));
        assertTrue(picture("saveImageToAlbum", "{}", null).contains("PARAM_INVALIDATE"));
        assertTrue(picture("saveImageToAlbum", "{\"isCdnImage\":true,\"img\":\"" + Host.server() + "/none.jpg\"}", null).contains("OTHER_ERROR"));
        // A server url under a missing path makes the upload fail; Host.server() afterwards
        // restores the property for later tests.
        System.setProperty("tm.server.url", Host.server() + "/none");
        assertTrue(picture("takeCameraPicture", "{\"uploadToCdn\":true}", 0).contains("UOLOAD_CDN_FAILED"));
        Host.server();
    }
}
