/*
 * Drives MainActivity under Robolectric against a local FileServer that is used as the HTTP proxy.
 * It checks that launching downloads the file with the seek bar following, and that Cancel and
 * Resume work from the stored offset. The buttons must do nothing when no download began, and
 * destroy must detach listeners and cancel. The activity's request is read from its
 * downloadRequest field. Results come from DownloadManager, DownloadHelper's stored row and the
 * server's recorded Range header.
 */
package fenlenia.paryslib;

import static fenlenia.download.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.os.Looper;
import android.widget.Toolbar;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import downloads.FileServer;
import fenlenia.download.DownloadHelper;
import fenlenia.download.DownloadManager;
import fenlenia.download.DownloadRequest;
import fenlenia.download.DownloadRequestStatus;
import fenlenia.download.TestSupport;

/**
 * Runs the app as Robolectric hosts it. Its URL, http://downloads.example/..., reaches the
 * stand-in in stubs/ through the JVM's standard proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private FileServer server;
    /**
     * 5 MiB filled from a fixed seed in startServer and compared with the downloaded file.
     */
    private byte[] served = new byte[5 * 1024 * 1024];

    @Before
    public void startServer() throws Exception
    {
        TestSupport.resetSingletons();
        new Random(3).nextBytes(served);
        // Laid out under the served folder at the path that the app's URL asks for.
        File file = new File(folder.getRoot(), "iOS/android/5MB_3.zip");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), served);
        server = new FileServer(folder.getRoot());
        // Java's standard http.proxyHost and http.proxyPort properties send plain-HTTP URL
        // connections to this server, which answers by path whatever the host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer()
    {
        // Cleared so that later tests in the same JVM are not routed through a stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop();
    }

    @Test
    public void startDownloadsTheFileWithTheSeekBarFollowing() throws Exception
    {
        // No click follows, so the download must start from launching the activity alone.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadRequest request = request(activity);

        idleUntil(() -> request.getStatus().getValue() == DownloadRequestStatus.SUCCESS);

        File file = new File(DownloadManager.getInstance(activity).getDefaultDownloadDirectory(), "5MB_3.zip");
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
        assertEquals(100, activity.seekBar.getProgress());
        // The action bar is the framework's own toolbar, found by its android id, and its menu
        // must hold the settings item.
        int actionBar = Resources.getSystem().getIdentifier("action_bar", "id", "android");
        Toolbar toolbar = activity.getWindow().getDecorView().findViewById(actionBar);
        assertNotNull(toolbar.getMenu().findItem(R.id.action_settings));
    }

    @Test
    public void cancelStoresTheBytesReachedUnderTheHashFileName() throws Exception
    {
        MainActivity activity = startAndCancel();
        DownloadRequest request = request(activity);
        DownloadManager manager = DownloadManager.getInstance(activity);

        assertEquals(DownloadRequestStatus.RUNNING, manager.getDownloadRequestStatus());
        int progress = manager.getDownlaodRequestProgress();
        assertTrue(progress > 0 && progress < 100);
        // The row is keyed by the hash file name. Its getLenght equals the partial file's size and
        // is below 5 MiB, so it is a true midway offset.
        long offset = DownloadHelper.getInstance(activity).getDownloadRequest(request.getHashFileName()).getLenght();
        assertTrue(offset < served.length);
        assertEquals(offset, request.getFile().length());
        // The helper also keeps the file name and the partial file of the stopped download.
        assertEquals("5MB_3.zip", DownloadHelper.getInstance(activity).getFileName());
        assertEquals(request.getFile(), DownloadHelper.getInstance(activity).getDownloadRequest(request.getHashFileName()).getFile());
    }

    @Test
    public void buttonsDoNothingWhenTheDownloadCouldNotStart() throws Exception
    {
        // A null default directory keeps the download from starting. The clicks must then not
        // throw, which is all this test checks.
        DownloadManager.getInstance(RuntimeEnvironment.getApplication()).setDefaultDownloadDirectory(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.cancel.performClick();
        activity.resume.performClick();
    }

    @Test
    public void resumeGoesOnFromTheStoredOffset() throws Exception
    {
        MainActivity activity = startAndCancel();
        DownloadRequest request = request(activity);
        long offset = DownloadHelper.getInstance(activity).getDownloadRequest(request.getHashFileName()).getLenght();
        server.chunkPause = 0;

        activity.resume.performClick();
        idleUntil(() -> request.getStatus().getValue() == DownloadRequestStatus.SUCCESS);

        // The resume's Range starts at the stored offset, and the joined file matches the served
        // bytes exactly.
        assertEquals("bytes=" + offset + "-", server.lastRange);
        File file = new File(DownloadManager.getInstance(activity).getDefaultDownloadDirectory(), "5MB_3.zip");
        assertArrayEquals(served, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void closeRemovesTheListenersAndCancelsTheDownload() throws Exception
    {
        server.chunkPause = 50;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        DownloadRequest request = request(controller.get());

        // destroy must empty the progress value's listener list and cancel the downloader. The
        // join lets that thread end before the server stops.
        controller.destroy();

        assertTrue(request.getProgress().listenersInfo.isEmpty());
        assertTrue(request.getHttpDownloader().isCancelled());
        request.getHttpDownloader().join(10000);
    }

    /** Starts the app against a slow server and clicks Cancel once the download is under way. */
    private MainActivity startAndCancel() throws Exception
    {
        server.chunkPause = 50;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting on the seek bar rather than the request shows that the UI has heard progress
        // before Cancel is clicked.
        idleUntil(() -> activity.seekBar.getProgress() > 0);

        activity.cancel.performClick();
        // Joining and then idling lets the cancel settle and its posted callbacks run before the
        // caller reads any state.
        request(activity).getHttpDownloader().join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static DownloadRequest request(MainActivity activity) throws Exception
    {
        // Read by reflection, with setAccessible in case the field is not public.
        Field field = MainActivity.class.getDeclaredField("downloadRequest");
        field.setAccessible(true);
        return (DownloadRequest) field.get(activity);
    }
}
