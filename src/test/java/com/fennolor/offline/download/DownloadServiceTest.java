/*
 * Drives DownloadService through its DownloadBinder against a StandInServer that serves two
 * 120,000-byte files of seeded random bytes, and checks the callbacks that ShadowDownloadService
 * records in CALLS. bind() gives each test a fresh service, ample free space and an empty call
 * list. Each test then adds tasks and changes speed, connectivity or free space, and compares the
 * ordered non-progress callbacks ("download <url> <path> <code>" and "all <code>") with the
 * expected list. In these tests a task reports -2 after a pause, -3 on resuming, 0 when done, -4
 * on cancel and -1 when it cannot start. The queue reports "all 0", "all -1" or "all -2". unbind()
 * cancels and waits until no task is left before destroying the service, so a worker thread from
 * one test cannot append to the next test's calls.
 */
package com.fennolor.offline.download;

import static com.fennolor.Game.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.fennolor.stubs.ShadowDownloadService;
import com.fennolor.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/** A game binds DownloadService and drives it through DownloadBinder. */
@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * Used both as the served file length and as the expected length passed to AddDownloadTask;
     * the speed limits and free-space figures below are set against it.
     */
    private static final int SIZE = 120_000;
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The shadow's static list, shared by every test, which is why bind() clears it; the download
     * thread appends to it while the test reads it.
     */
    private final List<String> calls = ShadowDownloadService.CALLS;
    private StandInServer server;
    private ServiceController<DownloadService> controller;
    private DownloadService service;
    private DownloadService.DownloadBinder binder;
    private File served, saved;

    @Before
    public void bind() throws Exception {
        served = tmp.newFolder("served");
        saved = tmp.newFolder("saved");
        // A fixed seed makes the contents repeatable, and random bytes make a wrong offset show up
        // in assertSameFile, where all-zero files would still match.
        Random random = new Random(7);
        for (String name : new String[] {"a.pak", "b.pak"}) {
            byte[] bytes = new byte[SIZE];
            random.nextBytes(bytes);
            Files.write(new File(served, name).toPath(), bytes);
        }
        server = StandInServer.start(served);
        // 100,000,000 bytes, which is 24,414 blocks once freeSpace divides by 4096; this is far
        // more than two files need.
        freeSpace(100_000_000L);
        calls.clear();
        controller = Robolectric.buildService(DownloadService.class).create();
        service = controller.get();
        // The binder is taken straight from onBind, so the tests skip bindService and call the
        // service on the test thread.
        binder = (DownloadService.DownloadBinder) service.onBind(new Intent());
    }

    @After
    public void unbind() throws Exception {
        // cancelDownload(false) also deletes a partial file. Waiting for hasDownloadTask to turn
        // false lets the worker finish before the service is destroyed.
        binder.cancelDownload(false);
        waitFor(() -> !binder.hasDownloadTask());
        controller.destroy();
        server.stop();
    }

    private static void freeSpace(long bytes) {
        // registerStats counts in 4096-byte blocks and takes ints. For example, freeSpace(SIZE)
        // gives 120,000 / 4096 = 29 blocks, which is 118,784 bytes and less than one file.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1_000_000, (int) (bytes / 4096), (int) (bytes / 4096));
    }

    private String url(String name) {
        return server.url() + "/files/" + name;
    }

    private String path(String name) {
        return new File(saved, name).getPath();
    }

    private void add(String name) {
        assertTrue(binder.AddDownloadTask(url(name), path(name), SIZE));
    }

    private void slow() {
        // At 30,000 bytes a second a 120,000-byte file takes about four seconds, which leaves time
        // to pause or switch networks after the first progress.
        binder.SetDownloadTotalLengthAndLimitSpeed(SIZE, 30_000);
    }

    private String result(String name, int code) {
        return "download " + url(name) + " " + path(name) + " " + code;
    }

    private void waitForCall(String call) throws InterruptedException {
        waitFor(() -> calls.contains(call));
    }

    private void waitForProgress() throws InterruptedException {
        waitFor(() -> calls.stream().anyMatch(c -> c.startsWith("progress")));
    }

    /**
     * Waiting for the -2 result, not just calling pauseDownload, ensures the pause has taken
     * effect before the test checks the partial file.
     */
    private void startThenPause() throws InterruptedException {
        slow();
        add("a.pak");
        waitForProgress();
        binder.pauseDownload();
        waitForCall(result("a.pak", -2));
    }

    /** The results the game received, progress left out. */
    private List<String> results() {
        List<String> results = new ArrayList<>();
        // The lock guards the copy, since callbacks keep arriving from the download thread while
        // the list is read.
        synchronized (calls) {
            for (String call : calls) if (!call.startsWith("progress")) results.add(call);
        }
        return results;
    }

    private void assertSameFile(String name) throws Exception {
        assertArrayEquals(Files.readAllBytes(new File(served, name).toPath()), Files.readAllBytes(new File(saved, name).toPath()));
    }

    private Notification notification() {
        // The service's notification is read under id 1; the shadow returns the latest one posted
        // under that id.
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(1);
    }

    private String notificationTitle() {
        return notification().extras.getString(Notification.EXTRA_TITLE);
    }

    private void connectivity(int type) {
        // Installs a connected network of the given type as the active one, then broadcasts
        // CONNECTIVITY_ACTION so the service's receiver reacts to it.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(service.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        service.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void twoFilesDownloadOneAfterTheOther() throws Exception {
        add("a.pak");
        add("b.pak");
        waitForCall("all 0");
        // Both tasks report before "all 0", in the order they were added, so the second file waits
        // for the first.
        assertEquals(Arrays.asList(result("a.pak", 0), result("b.pak", 0), "all 0"), results());
        assertSameFile("a.pak");
        assertSameFile("b.pak");
        assertTrue(calls.contains("progress " + url("b.pak") + " 100.0 100.0"));
        assertEquals("Download Finish", notificationTitle());
    }

    @Test
    public void pauseResumeAndCancel() throws Exception {
        startThenPause();
        // A paused task keeps its partial file, and resumeDownload continues from it.
        assertTrue(new File(path("a.pak")).length() < SIZE);
        binder.resumeDownload();
        waitForCall(result("a.pak", 0));
        assertEquals(Arrays.asList(result("a.pak", -2), result("a.pak", -3), result("a.pak", 0), "all 0"), results());
        assertSameFile("a.pak");

        calls.clear();
        add("b.pak");
        waitForProgress();
        binder.cancelDownload(false);
        waitForCall("all -1");
        assertEquals(Arrays.asList(result("b.pak", -4), "all -1"), results());
        // Cancelling with false removes the partial file.
        assertFalse(new File(path("b.pak")).exists());

        calls.clear();
        binder.cancelDownload(true);
        // With nothing queued, cancelDownload(true) still reports -4 with an empty url and path,
        // then "all -1", before it returns, so no wait is needed.
        assertEquals(Arrays.asList("download   -4", "all -1"), results());
    }

    @Test
    public void cancellingAPausedTaskKeepsItsFileWhenAsked() throws Exception {
        startThenPause();
        binder.cancelDownload(true);
        waitForCall("all -1");
        // Unlike cancelDownload(false), true keeps the partial file.
        assertTrue(new File(path("a.pak")).length() > 0);
    }

    @Test
    public void losingWifiPausesUnlessAllowedAndReconnectResumes() throws Exception {
        connectivity(ConnectivityManager.TYPE_WIFI);
        slow();
        add("a.pak");
        waitForProgress();
        // While no-Wi-Fi downloads are allowed, the first switch to mobile does not pause. Only
        // the second broadcast, made after they are disallowed, yields the single -2.
        binder.setShouldDownloadWhenNoWifi(true);
        connectivity(ConnectivityManager.TYPE_MOBILE);
        binder.setShouldDownloadWhenNoWifi(false);
        connectivity(ConnectivityManager.TYPE_MOBILE);
        waitForCall(result("a.pak", -2));
        assertEquals(Arrays.asList(result("a.pak", -2)), results());
        assertEquals("Download Pause Because No WIFI", notificationTitle());
        connectivity(ConnectivityManager.TYPE_WIFI);
        waitForCall(result("a.pak", 0));
        assertEquals(Arrays.asList(result("a.pak", -2), result("a.pak", -3), result("a.pak", 0), "all 0"), results());
    }

    @Test
    public void freeSpaceRulesPauseResumeAndFail() throws Exception {
        // 10,000 bytes a second stretches a.pak to about 12 seconds, so it is still running while
        // the threshold moves.
        binder.SetDownloadTotalLengthAndLimitSpeed(SIZE, 10_000);
        add("a.pak");
        waitForProgress();
        // A threshold of 200,000,000 is above the 100,000,000 bytes free, so the task pauses;
        // 50,000,000 below it lets the task resume with -3.
        binder.SetDownloadPauseFreeSpaceThreshold(200_000_000L);
        waitForCall(result("a.pak", -2));
        assertEquals("Download Pause Because No Free Disk Space", notificationTitle());
        binder.SetDownloadPauseFreeSpaceThreshold(50_000_000L);
        waitForCall(result("a.pak", -3));
        binder.cancelDownload(false);
        waitForCall("all -1");

        calls.clear();
        freeSpace(SIZE);
        add("b.pak");
        // With 118,784 bytes free and 120,000 needed, the task fails with -1 and the queue with
        // "all -2" inside AddDownloadTask, so no wait is needed.
        assertEquals(Arrays.asList(result("b.pak", -1), "all -2"), results());
    }

    @Test
    public void textsAndNotifyStrategies() throws Exception {
        HashMap<String, String> texts = new HashMap<>();
        texts.put("download_target", "Back to the game");
        assertTrue(binder.SetResourceString(texts));
        binder.setNotifyStrategy(1, "80");
        add("a.pak");
        waitForCall("all 0");
        assertEquals("Back to the game", notificationTitle());
        // Strategy 1 with "80" leaves the finished notification at progress 80 under the game's
        // own title.
        assertEquals(80, notification().extras.getInt(Notification.EXTRA_PROGRESS));

        // Clearing first means the title read below was posted during b.pak's run.
        service.getSystemService(NotificationManager.class).cancelAll();
        binder.setNotifyStrategy(5, null);
        add("b.pak");
        waitForCall(result("b.pak", 0));
        assertEquals("Downloading", notificationTitle());
    }

    @Test
    public void partialFileContinuesWithRange() throws Exception {
        byte[] whole = Files.readAllBytes(new File(served, "a.pak").toPath());
        // Puts the first 40,000 bytes (SIZE / 3) at the target path, so the service treats a.pak
        // as partial and reports -3 before continuing.
        Files.write(new File(path("a.pak")).toPath(), Arrays.copyOf(whole, SIZE / 3));
        add("a.pak");
        waitForCall("all 0");
        assertEquals(Arrays.asList(result("a.pak", -3), result("a.pak", 0), "all 0"), results());
        assertSameFile("a.pak");
        // Index 1 is the first progress after the -3 result, and field 3 its first percent; it is
        // above 33 because a third of the file was already on disk.
        assertTrue(Float.parseFloat(calls.get(1).split(" ")[3]) > 33);
    }

    @Test
    public void speedLimitIsHeldOverTheWholeFileAndItEndsAt100() throws Exception {
        int size = 900_001; // its percent in float arithmetic stops at 99.99999
        Files.write(new File(served, "c.pak").toPath(), new byte[size]);
        long limit = 9_000_000; // above 8,192,000 bytes a second an 8 KB read alone is owed no whole millisecond
        // A total length of 0 here; only the limit matters for the timing below.
        binder.SetDownloadTotalLengthAndLimitSpeed(0, limit);
        // java.time reads the real clock (System's follows the looper in this package); the task runs
        // on its own thread while the main looper stands still, so the game's side adds no time
        Instant start = Instant.now(), deadline = start.plusSeconds(10);
        assertTrue(binder.AddDownloadTask(url("c.pak"), path("c.pak"), size));
        while (new File(path("c.pak")).length() < size && Instant.now().isBefore(deadline)) Thread.sleep(1);
        // The limit allows 900,001 * 1000 / 9,000,000 ≈ 100 ms, so a ratio of 0.95 or more means
        // the transfer took at least about 95 ms.
        double ratio = Duration.between(start, Instant.now()).toNanos() / 1e6 / (size * 1000.0 / limit);
        assertTrue("took " + ratio + " of the time the limit allows", ratio >= 0.95);
        waitForCall(result("c.pak", 0));
        assertTrue(calls.contains("progress " + url("c.pak") + " 100.0 100.0"));
    }
}
