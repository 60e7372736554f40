/*
 * Starts a private stub server for each test, on a temporary data folder holding a two-entry
 * config group and a 100000-byte file. Against that server it checks the download manager, the
 * config center, the on-demand file helper and the file verifier. The download tests use the https
 * url that the config names, and the assertions show the request is answered by url path from the
 * stub's files folder. Downloads report through callbacks, so a latch-based recorder blocks the
 * test until the batch ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/** The helpers that reach the server stand-in, on data of their own. */
@RunWith(RobolectricTestRunner.class)
public class CoreServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private StubServer server;

    @Before
    public void serve() throws Exception {
        data = tmp.newFolder("data");
        new File(data, "config").mkdirs();
        new File(data, "files").mkdirs();
        Files.write(new File(data, "config/group.json").toPath(),
                "[{\"name\":\"a.bin\",\"url\":\"https://cdn.example/files/a.bin\"},{\"name\":\"b\"}]".getBytes());
        Files.write(new File(data, "files/a.bin").toPath(), new byte[100000]);
        server = StubServer.start(data);
    }

    @After
    public void stop() {
        // Each test's server is stopped after it, so the next test starts one on fresh data.
        server.stop();
    }

    /** Records every callback; done when the batch finishes. */
    static class Recorder implements DownloadManager.DownloadCallback {
        final List<String> events = new ArrayList<>();
        final List<Integer> progress = new ArrayList<>();
        /**
         * Counted down by onBatchFinish, so await() returns after the batch ends, whether it
         * succeeded or not.
         */
        final CountDownLatch batch = new CountDownLatch(1);

        public void onDownloadProgress(int percent) {
            progress.add(percent);
        }

        public void onDownloadError(String url, int errorCode, String msg) {
            events.add("error " + url + " " + errorCode);
        }

        public void onDownloadFinish(String url, String filePath) {
            events.add("finish " + url + " " + filePath);
        }

        public void onBatchFinish(boolean allSuccess) {
            events.add("batch " + allSuccess);
            batch.countDown();
        }

        Recorder await() throws InterruptedException {
            // Fails the test, rather than hanging, when no batch end arrives within 10 seconds.
            assertTrue(batch.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void downloadFetchesTheUrlPathFromTheServerWithProgress() throws Exception {
        String dir = tmp.newFolder("out").getPath();
        Recorder r = new Recorder();
        // The file is saved in dir under the url's last path segment, a.bin.
        DownloadManager.getInstance().download("https://cdn.example/files/a.bin", dir, 0L, null, r);
        r.await();
        File file = new File(dir, "a.bin");
        assertEquals("[finish https://cdn.example/files/a.bin " + file.getAbsolutePath() + ", batch true]", r.events.toString());
        assertEquals(100000, file.length());
        assertEquals(100, (int) r.progress.get(r.progress.size() - 1));
        // More than one progress value means progress was reported during the transfer, not only
        // at the end.
        assertTrue(r.progress.size() > 1);
    }

    @Test
    public void downloadOfAMissingFileReportsTheStatusAndLeavesNoFile() throws Exception {
        File dir = tmp.newFolder("out");
        Recorder r = new Recorder();
        DownloadManager.getInstance().download("https://cdn.example/files/none.bin", dir.getPath(), 0L, "x", r);
        // The HTTP status, 404, is passed as the error code, and the batch still ends, with false.
        assertEquals("[error https://cdn.example/files/none.bin 404, batch false]", r.await().events.toString());
        // An empty folder shows that a failed download leaves no partial file behind.
        assertEquals(0, dir.list().length);
    }

    @Test
    public void configGroupGivesItsEntriesAndAMissingGroupNone() throws Exception {
        ArrayList<String> entries = ConfigCenter.getInstance().getConfigList("group");
        assertEquals(2, entries.size());
        assertEquals("b", new JSONObject(entries.get(1)).getString("name"));
        assertTrue(ConfigCenter.getInstance().getConfigList("none").isEmpty());
    }

    @Test
    public void configuredFileIsFetchedWhenAbsentThenFound() throws Exception {
        // Renaming the group to fileware makes its entries the ones the file helper serves.
        new File(data, "config/group.json").renameTo(new File(data, "config/fileware.json"));
        // Nothing is local yet, so the lookup returns null while the file is fetched; the loop
        // below polls up to 100 times 50 ms, five seconds, for it to appear.
        assertNull(FileHelper.getFilePath(RuntimeEnvironment.getApplication(), "a.bin"));
        File local = new File(RuntimeEnvironment.getApplication().getFilesDir(), "fileware/a.bin");
        for (int i = 0; i < 100 && !local.exists(); i++) {
            Thread.sleep(50);
        }
        assertEquals(local.getAbsolutePath(), FileHelper.getFilePath(RuntimeEnvironment.getApplication(), "a.bin"));
        assertNull(FileHelper.getFilePath(RuntimeEnvironment.getApplication(), "b"));
    }

    @Test
    public void verifierRecordsPassAndFailureThroughTheStore() throws Exception {
        File file = new File(data, "files/a.bin");
        String path = file.getPath();
        String sha1 = StubServer.sha1(file);
        FileVerifier.verify(path, "SHA-1", sha1, 3);
        // A passing check is stored as the hash followed by the number passed, here sha1 + "3".
        assertEquals(sha1 + "3", KeyValueStore.get("FileDownloadCheck", path, ""));
        assertFalse(FileVerifier.isSecureMismatch(path, sha1, 3));

        FileVerifier.verify(path, "SHA-1", "0bad", 4);
        // A failed check stores the expected hash, the number and the suffix Error, which
        // isSecureMismatch then reports as a mismatch.
        assertEquals("0bad4Error", KeyValueStore.get("FileDownloadCheck", path, ""));
        assertTrue(FileVerifier.isSecureMismatch(path, "0bad", 4));
        FileVerifier.clearRecord(path);
        // Clearing the record removes the failure, so the same arguments no longer count as a
        // mismatch.
        assertFalse(FileVerifier.isSecureMismatch(path, "0bad", 4));
        FileVerifier.verify(path, "SHA-9", sha1, 5); // a file that could not be hashed is not taken as checked
        assertTrue(FileVerifier.isSecureMismatch(path, sha1, 5));
    }
}
