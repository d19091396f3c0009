/*
 * Runs DownloadManager against a local FileServer under Robolectric and checks its queue, its
 * error statuses, cancel, pause and resume, its stored state and URLUtil's path helpers. Each test
 * gets fresh singletons and an empty served folder. Downloads run on their own threads while
 * idleUntil pumps the main looper so that status and progress listeners fire. Results are read
 * from the requests, the written files, DownloadHelper's stored rows and what the server recorded.
 */
package fenlenia.download;

import static fenlenia.download.TestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import downloads.FileServer;
import fenlenia.crypto.Hash;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File served;
    private FileServer server;
    private DownloadManager manager;

    @Before
    public void start() throws Exception
    {
        // Reset first, since getInstance below would otherwise return the manager left by an
        // earlier test.
        TestSupport.resetSingletons();
        served = folder.newFolder("served");
        server = new FileServer(served);
        manager = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void stop()
    {
        server.stop();
    }

    @Test
    public void queuedDownloadsRunOneAtATimeInOrder() throws Exception
    {
        File directory = folder.newFolder("downloads");
        List<String> events = new ArrayList<String>();
        List<DownloadRequest> requests = new ArrayList<DownloadRequest>();
        for (String name : new String[] { "a.bin", "b.bin", "c.bin" })
        {
            serve(name, 300000);
            // Only the first call names a directory. The assertions below read all three files
            // from it, so the later calls use the directory given first.
            DownloadRequest request = requests.isEmpty() ? manager.download(url(name), directory) : manager.download(url(name));
            request.getStatus().addListener(status -> {
                String event = name + " " + status;
                // Repeats of the last event are dropped so that the list holds only transitions,
                // RUNNING then SUCCESS per file. Six entries therefore mean that all three
                // finished.
                if (events.isEmpty() || !events.get(events.size() - 1).equals(event))
                    events.add(event);
            });
            requests.add(request);
        }

        idleUntil(() -> events.size() == 6);

        assertEquals(Arrays.asList("a.bin RUNNING", "a.bin SUCCESS", "b.bin RUNNING", "b.bin SUCCESS",
                "c.bin RUNNING", "c.bin SUCCESS"), events);
        for (DownloadRequest request : requests)
        {
            assertEquals(100f, request.getProgress().getValue(), 0f);
            // getFile is the partial file written during the download; it is gone after success,
            // and the finished bytes sit under the request's file name.
            assertFalse(request.getFile().exists());
            assertArrayEquals(Files.readAllBytes(new File(served, request.getFileName()).toPath()),
                    Files.readAllBytes(new File(directory, request.getFileName()).toPath()));
        }
        // No file stays open.
        for (File fd : new File("/proc/self/fd").listFiles())
            assertFalse(fd.getCanonicalPath().startsWith(directory.getPath()));
    }

    @Test
    public void errorsGiveTheirStatusAndTheQueueGoesOn() throws Exception
    {
        serve("good.bin", 1000);
        serve("small.bin", 1000);
        // A target that takes no bytes, as on a full disk.
        File full = folder.newFolder("full");
        // The symlink is named by the SHA-256 of the URL, which puts it where this download
        // writes, and every write to /dev/full fails.
        Files.createSymbolicLink(new File(full, Hash.getSHA256UTF8(url("small.bin").toString())).toPath(), Paths.get("/dev/full"));
        // The .invalid top-level domain never resolves, which gives the unknown-host status.
        DownloadRequest unknownHost = manager.download(new URL("http://nohost.invalid/a.bin"));
        DownloadRequest missing = manager.download(url("missing.bin"));
        // noDirectory targets a folder that was never created, and missing.bin gets a 404. Both
        // must end FAILED without stopping the queue.
        DownloadRequest noDirectory = manager.download(url("good.bin"), new File(folder.getRoot(), "none"));
        DownloadRequest diskFull = manager.download(url("small.bin"), full);
        DownloadRequest good = manager.download(url("good.bin"), folder.newFolder("downloads"));

        // The requests run one at a time in order, so once the last one has succeeded the four
        // before it have ended.
        idleUntil(() -> good.getStatus().getValue() == DownloadRequestStatus.SUCCESS);

        assertEquals(DownloadRequestStatus.UNKONWN_HOST_EXCEPTION, unknownHost.getStatus().getValue());
        assertEquals(DownloadRequestStatus.FAILED, missing.getStatus().getValue());
        assertEquals(DownloadRequestStatus.FAILED, noDirectory.getStatus().getValue());
        assertEquals(DownloadRequestStatus.FAILED, diskFull.getStatus().getValue());
        // The server saw missing.bin three times, so a 404 is requested again before the request
        // is marked FAILED.
        assertEquals(3, Collections.frequency(server.requestPaths, "/missing.bin"));
    }

    @Test
    public void cancelsStopTheRunningDownloadAndResumeGoesOnFromTheStore() throws Exception
    {
        byte[] bytes = serve("a.bin", 2 * 1024 * 1024);
        serve("b.bin", 2 * 1024 * 1024);
        serve("c.bin", 2 * 1024 * 1024);
        // A 50 ms pause after each 64 KiB chunk stretches a 2 MiB file over 32 chunks, about 1.6
        // seconds, which is long enough to stop it midway.
        server.chunkPause = 50;

        DownloadRequest byId = manager.download(url("a.bin"));
        // Cancel by id, cancel by request and pause are each tried on a running download, and each
        // is checked the same way.
        cancelWhenRunning(byId, () -> manager.cancelDownload(byId.getId()));
        DownloadRequest byRequest = manager.download(url("b.bin"));
        cancelWhenRunning(byRequest, () -> manager.cancelDownload(byRequest));
        DownloadRequest paused = manager.download(url("c.bin"));
        cancelWhenRunning(paused, manager::pause);

        // A resume that the server refuses keeps the stored offset.
        long stored = byRequest.getFile().length();
        // With b.bin gone, the server answers the resume's range request with 404.
        new File(served, "b.bin").delete();
        manager.resume(byRequest);
        idleUntil(() -> byRequest.getStatus().getValue() == DownloadRequestStatus.FAILED);
        // getLenght of the row stored under the hash file name is the offset a resume starts from.
        assertEquals(stored, DownloadHelper.getInstance(RuntimeEnvironment.getApplication()).getDownloadRequest(byRequest.getHashFileName()).getLenght());

        server.chunkPause = 0;
        long offset = byId.getFile().length();
        manager.resume(byId);
        idleUntil(() -> byId.getStatus().getValue() == DownloadRequestStatus.SUCCESS);

        // The resume asks only for the bytes past the partial file. The finished file matches the
        // served one exactly, so the two parts join without a gap or an overlap.
        assertEquals("bytes=" + offset + "-", server.lastRange);
        assertArrayEquals(bytes, Files.readAllBytes(new File(manager.getDefaultDownloadDirectory(), "a.bin").toPath()));
    }

    @Test
    public void storeReadsTheCurrentRowAndClearDeletesThePartialFileAndRows() throws Exception
    {
        // With no stored row, status is null and progress is -1. These are the same values clear
        // must bring back.
        assertNull(manager.getDownloadRequestStatus());
        assertEquals(-1, manager.getDownlaodRequestProgress());
        serve("a.bin", 2 * 1024 * 1024);
        server.chunkPause = 50;
        DownloadRequest request = manager.download(url("a.bin"));
        cancelWhenRunning(request, () -> manager.cancelDownload(request));
        // After a cancel the stored row still reads RUNNING.
        assertEquals(DownloadRequestStatus.RUNNING, manager.getDownloadRequestStatus());

        manager.clear();

        assertFalse(request.getFile().exists());
        assertNull(manager.getDownloadRequestStatus());
        assertEquals(-1, manager.getDownlaodRequestProgress());
    }

    @Test
    public void urlUtilJoinsAndSplitsPaths()
    {
        assertTrue(URLUtil.isAbsolute("http://host/a"));
        assertFalse(URLUtil.isAbsolute("a/b"));
        assertEquals("http://host/a", URLUtil.getAbsoluteURL("http://host/a", "http://base"));
        assertEquals("http://base/a", URLUtil.getAbsoluteURL("a", "http://base"));
        assertNull(URLUtil.getAbsoluteURL("a", null));
        // An empty path or a null base gives null rather than a URL.
        assertNull(URLUtil.getAbsoluteURL("", "http://base"));
        assertEquals("b.tar.gz", URLUtil.getFilename("/a/b.tar.gz"));
        // A last segment without a dot gives an empty name. With several dots the whole b.tar.gz
        // is kept.
        assertEquals("", URLUtil.getFilename("/a/b"));
        // Backslashes count as separators and come back as forward slashes, with the trailing
        // slash kept. A bare name has no directory.
        assertEquals("x/y/", URLUtil.getPathToDirectory("x\\y/z.bin"));
        assertEquals("", URLUtil.getPathToDirectory("z.bin"));
    }

    private byte[] serve(String name, int size) throws Exception
    {
        byte[] bytes = new byte[size];
        // Seeding with the name's hash gives each file fixed content that differs between names.
        new Random(name.hashCode()).nextBytes(bytes);
        Files.write(new File(served, name).toPath(), bytes);
        return bytes;
    }

    private URL url(String name) throws Exception
    {
        // FileServer binds port 0, so the port the system chose is read back from it.
        return new URL("http://127.0.0.1:" + server.getPort() + "/" + name);
    }

    /** Runs the cancel once the download is under way, and checks that it stopped before its end. */
    private static void cancelWhenRunning(DownloadRequest request, Runnable cancel) throws Exception
    {
        idleUntil(() -> request.getProgress().getValue() > 0);
        cancel.run();
        // Joining the downloader thread makes the stop final before any state is read, and the
        // idle runs whatever it posted.
        request.getHttpDownloader().join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        // A stopped download keeps the status RUNNING rather than a failed or cancelled one.
        assertEquals(DownloadRequestStatus.RUNNING, request.getStatus().getValue());
        assertTrue(request.getFile().length() < 2 * 1024 * 1024);
    }
}
