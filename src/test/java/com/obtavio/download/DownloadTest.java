/*
 * Exercises the download library the way an app would, under Robolectric. A local JDK HttpServer
 * serves seeded random bytes for each file name and honours single "bytes=a-b" Range headers. Each
 * test starts downloads through ServiceManager, hands the recorded service intent to a
 * DownLoadService controller, and polls the DownLoadEvent posts collected from EventBus until the
 * wanted status appears. Setup clears the DownloadManager and ServiceManager singletons and the
 * notify flag, so tests do not share task state. The server logs each request and the peak number
 * of distinct files in flight, which tests compare with the expected ranges and limits.
 */
package com.obtavio.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** Drives the library as an app does, against a Range-capable HTTP server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Maps a file name to the bytes served for it. Tests fill it before starting a download, and
     * server threads read it, so it is a concurrent map.
     */
    private final Map<String, byte[]> served = new ConcurrentHashMap<>();
    /**
     * Holds one "name range" entry per HTTP request, with "null" when no Range header came. Server
     * threads append to it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds one "name status percent" entry per posted event. It is appended from whichever thread
     * posts and is iterated only under its own lock.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Names of the requests currently held in answer, guarded by the list itself. Duplicates are
     * expected, because one file's parts are in flight together.
     */
    private final List<String> active = new ArrayList<>();
    /**
     * Delay each request waits before it is answered, which lets tests catch downloads mid-flight.
     * It is volatile because server threads read it.
     */
    private volatile int holdMillis;
    /**
     * Largest number of distinct file names seen in active at once; it is written only under the
     * active lock.
     */
    private int mostFilesAtOnce;
    private HttpServer server;
    private Activity activity;
    /**
     * Built on the first start and reused, so later starts reach the same service instance.
     */
    private ServiceController<DownLoadService> service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool answers many range requests in parallel, so the server never limits how
        // many downloads overlap.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::answer);
        server.start();
        // Nulls the static mInstance by reflection, so DownloadManager builds a fresh instance for
        // this test.
        Field manager = DownloadManager.class.getDeclaredField("mInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        ServiceManager.mServiceManager = null;
        DownLoadService.mNotifyMode = false;
        // External storage stays where it was when the library was loaded, as on a device.
        ShadowEnvironment.setExternalStorageDirectory(new File(ServiceManager.DIR_PATH).toPath());
        // Registers ample free blocks so the storage check passes; the failure test later lowers
        // them.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ServiceManager.getInstance(activity).setDownLoadPath("BaryTemp");
        // Registration comes after the resets, so onEvent receives every event the test causes.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering stops the default bus from keeping this instance and feeding it later
        // tests' events.
        EventBus.getDefault().unregister(this);
        server.stop(0);
    }

    /**
     * Records each posted event as text, so it can be searched by file name later.
     */
    @Subscribe
    public void onEvent(DownLoadEvent event) {
        events.add(name(event.getUrl()) + " " + event.getStatus() + " " + event.getPercent());
    }

    /**
     * Records the request, counts it as active while it sleeps holdMillis, and then replies.
     * Unknown names get 404, requests without Range get 200 with the whole body, and ranged
     * requests get 206 with just that slice.
     */
    private void answer(HttpExchange exchange) throws java.io.IOException {
        String name = name(exchange.getRequestURI().getPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        requests.add(name + " " + range);
        synchronized (active) {
            active.add(name);
            // A HashSet counts files rather than requests, so several parts of one file count
            // once.
            mostFilesAtOnce = Math.max(mostFilesAtOnce, new HashSet<>(active).size());
        }
        try {
            Thread.sleep(holdMillis);
        } catch (InterruptedException e) {
            return;
        }
        synchronized (active) {
            active.remove(name);
        }
        byte[] data = served.get(name);
        if (data == null) {
            exchange.sendResponseHeaders(404, -1);
        } else if (range == null) {
            exchange.sendResponseHeaders(200, data.length);
            exchange.getResponseBody().write(data);
        } else {
            // Only the "bytes=from-to" form is parsed. For "bytes=29999-29999" on 30000 bytes,
            // from and to are both 29999 and exactly one byte is sent.
            String[] bounds = range.substring("bytes=".length()).split("-");
            int from = Integer.parseInt(bounds[0]);
            // The end is clamped to the last byte, so "bytes=0-9999" on a 5000-byte file sends
            // bytes 0 to 4999 with length 5000.
            int to = Math.min(Integer.parseInt(bounds[1]), data.length - 1);
            exchange.sendResponseHeaders(206, to - from + 1);
            exchange.getResponseBody().write(data, from, to - from + 1);
        }
        exchange.close();
    }

    /**
     * Keeps the text after the last slash, so "/a1.bin" and a full URL both give "a1.bin".
     */
    private static String name(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /**
     * Seeding Random with the length makes the content repeatable. Files of equal length get
     * identical bytes, which is harmless because each file is checked on its own.
     */
    private byte[] serve(String name, int length) {
        byte[] data = new byte[length];
        new Random(length).nextBytes(data);
        served.put(name, data);
        return data;
    }

    /** Starts the given files through ServiceManager and hands the started intent to DownLoadService. */
    private void start(String... names) {
        DownLoadEvent[] downloads = new DownLoadEvent[names.length];
        for (int i = 0; i < names.length; i++) {
            downloads[i] = new DownLoadEvent(url(names[i]));
        }
        ServiceManager.getInstance(activity).start(downloads);
        // The start request is only recorded, not run, so the test takes the intent and delivers
        // it to the service by hand.
        Intent intent = shadowOf(activity).getNextStartedService();
        assertEquals(DownLoadService.class.getName(), intent.getComponent().getClassName());
        if (service == null) {
            service = Robolectric.buildService(DownLoadService.class, intent).create();
        }
        // Every call delivers the intent through onStartCommand with start id 1, including repeat
        // starts on the same service.
        service.withIntent(intent).startCommand(0, 1);
    }

    /**
     * Returns the "status percent" part of each event for exactly this name; the trailing space
     * keeps "a1.bin" from matching "a1.bin2".
     */
    private List<String> eventsOf(String name) {
        List<String> found = new ArrayList<>();
        // The list is iterated under its own lock, because appends from other threads would
        // otherwise break the loop.
        synchronized (events) {
            for (String event : events) {
                if (event.startsWith(name + " ")) {
                    found.add(event.substring(name.length() + 1));
                }
            }
        }
        return found;
    }

    /**
     * Waits until the latest event for the name carries the status; an earlier event with that
     * status does not count.
     */
    private void await(final String name, final int status) throws InterruptedException {
        waitUntil(name + " reaching " + status, () -> lastStatus(name).equals(String.valueOf(status)));
    }

    private void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, then fails with the awaited condition in the
        // message.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private String lastStatus(String name) {
        List<String> found = eventsOf(name);
        // Returns an empty string when there are no events, which never equals a status number.
        return found.isEmpty() ? "" : found.get(found.size() - 1).split(" ")[0];
    }

    private byte[] saved(String name) throws Exception {
        // Saved files carry a "tb_" prefix before the name taken from the URL.
        return Files.readAllBytes(new File(ServiceManager.TEMP_PATH, "tb_" + name).toPath());
    }

    /**
     * Checks two odd-sized files, 300000 and 250001 bytes, byte for byte. Each file's events must
     * open with "2 0" and close with "4 100". Between them there must be at least two events, all
     * with status 3 and strictly rising percents.
     */
    @Test
    public void startDownloadsEachFileInPartsAndPostsItsProgress() throws Exception {
        byte[] first = serve("a1.bin", 300000);
        byte[] second = serve("a2.bin", 250001);
        start("a1.bin", "a2.bin");
        await("a1.bin", DownLoadTask.FINISHED);
        await("a2.bin", DownLoadTask.FINISHED);
        assertArrayEquals(first, saved("a1.bin"));
        assertArrayEquals(second, saved("a2.bin"));
        for (String name : new String[] {"a1.bin", "a2.bin"}) {
            List<String> posted = eventsOf(name);
            assertEquals("2 0", posted.get(0));
            assertEquals("4 100", posted.get(posted.size() - 1));
            int percent = 0;
            for (String event : posted.subList(1, posted.size() - 1)) {
                String[] parts = event.split(" ");
                assertEquals("3", parts[0]);
                assertTrue(Integer.parseInt(parts[1]) > percent);
                percent = Integer.parseInt(parts[1]);
            }
            assertTrue(posted.size() > 3);
        }
        // Once the download finishes, the breakpoint record ".suffix.info" beside the file is
        // gone.
        assertFalse(new File(ServiceManager.TEMP_PATH, "tb_a1.bin.suffix.info").exists());
    }

    /**
     * Builds a 30000-byte file as three 10000-byte parts, with the ".info" record holding one long
     * per part for the bytes already written: 4000, 0 and 9999. The expected requests follow from
     * this: one without Range, then 4000-9999, 10000-19999, and just 29999 for the nearly complete
     * third part. An empty "tb_s.bin" makes s.bin finish at once with only "4 100" and no request.
     */
    @Test
    public void resumesFromTheBreakpointRecordAndSkipsASavedFile() throws Exception {
        byte[] data = serve("r.bin", 30000);
        File part = new File(ServiceManager.TEMP_PATH, "tb_r.bin.suffix");
        part.getParentFile().mkdirs();
        RandomAccessFile partFile = new RandomAccessFile(part, "rw");
        RandomAccessFile info = new RandomAccessFile(part.getPath() + ".info", "rw");
        int[] done = {4000, 0, 9999};
        for (int i = 0; i < 3; i++) {
            partFile.seek(i * 10000);
            partFile.write(data, i * 10000, done[i]);
            info.writeLong(done[i]);
        }
        partFile.close();
        info.close();
        new File(ServiceManager.TEMP_PATH, "tb_s.bin").createNewFile();
        start("r.bin", "s.bin");
        await("r.bin", DownLoadTask.FINISHED);
        await("s.bin", DownLoadTask.FINISHED);
        assertArrayEquals(data, saved("r.bin"));
        assertEquals(new HashSet<>(Arrays.asList("r.bin null", "r.bin bytes=4000-9999",
                "r.bin bytes=10000-19999", "r.bin bytes=29999-29999")), new HashSet<>(requests));
        assertEquals(Arrays.asList("4 100"), eventsOf("s.bin"));
    }

    /**
     * Covers three failures. With no active network the result is ERROR_NET before any request is
     * made. A 404 also gives ERROR_NET. With zero free blocks the result is ERROR_SDCARD after a
     * single request without Range; subList skips the earlier 404 request.
     */
    @Test
    public void failuresEndInErrorEvents() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        serve("n.bin", 1000);
        start("n.bin");
        await("n.bin", DownLoadTask.ERROR_NET);
        assertTrue(requests.isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        start("missing.bin");
        await("missing.bin", DownLoadTask.ERROR_NET);

        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 0, 0);
        serve("big.bin", 1000);
        start("big.bin");
        await("big.bin", DownLoadTask.ERROR_SDCARD);
        assertEquals(Arrays.asList("big.bin null"), requests.subList(1, requests.size()));
    }

    /**
     * isRunning stays false until the ActivityManager shadow lists DownLoadService. A 500 ms hold
     * keeps q.bin in flight after START. isDownloading is then true both for q.bin alone and for
     * q.bin with the already finished f.bin. The finished task is still kept in getDownLoadTasks,
     * with status FINISHED.
     */
    @Test
    public void queriesTellWhatRuns() throws Exception {
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        assertFalse(ServiceManager.getInstance(activity).isRunning());
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(activity, DownLoadService.class);
        shadowOf(activityManager).setServices(Collections.singletonList(running));
        assertTrue(ServiceManager.getInstance(activity).isRunning());

        serve("f.bin", 5000);
        start("f.bin");
        await("f.bin", DownLoadTask.FINISHED);
        holdMillis = 500;
        serve("q.bin", 5000);
        start("q.bin");
        await("q.bin", DownLoadTask.START);
        DownloadManager manager = DownloadManager.getInstance(activity);
        assertTrue(manager.isDownloading(url("q.bin")));
        assertTrue(manager.isDownloading(url("q.bin"), url("f.bin")));
        await("q.bin", DownLoadTask.FINISHED);
        assertFalse(manager.isDownloading(url("q.bin")));
        assertEquals(DownLoadTask.FINISHED, manager.getDownLoadTasks().get(url("q.bin")).getStatus());
    }

    /**
     * Six files held 300 ms per request overlap enough that exactly four are ever in flight at
     * once. Restarting the finished w1.bin posts nothing within 300 ms. late.bin first fails with
     * a 404, then succeeds once it is served, so a failed URL can be started again.
     */
    @Test
    public void queueRunsAtMostFourAndRetriesOnlyFailedUrls() throws Exception {
        holdMillis = 300;
        String[] names = {"w1.bin", "w2.bin", "w3.bin", "w4.bin", "w5.bin", "w6.bin"};
        for (String name : names) {
            serve(name, 20000);
        }
        start(names);
        for (String name : names) {
            await(name, DownLoadTask.FINISHED);
        }
        assertEquals(4, mostFilesAtOnce);

        int posted = events.size();
        start("w1.bin");
        Thread.sleep(300);
        assertEquals(posted, events.size());

        start("late.bin");
        await("late.bin", DownLoadTask.ERROR_NET);
        byte[] late = serve("late.bin", 20000);
        start("late.bin");
        await("late.bin", DownLoadTask.FINISHED);
        assertArrayEquals(late, saved("late.bin"));
    }

    /**
     * Changing the path before starting puts the file under "MyDownloads" in external storage.
     */
    @Test
    public void setDownLoadPathMovesLaterDownloads() throws Exception {
        byte[] data = serve("p.bin", 5000);
        ServiceManager.getInstance(activity).setDownLoadPath("MyDownloads");
        start("p.bin");
        await("p.bin", DownLoadTask.FINISHED);
        assertArrayEquals(data, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "MyDownloads/tb_p.bin").toPath()));
    }

    /**
     * Without showNotify no notification appears. With it, app.apk ends with a single notification
     * whose text is "下载完成" and whose title is the saved name. One install activity then starts:
     * ACTION_VIEW with the package-archive type and a content URI from the file provider
     * authority. The 300 ms sleep gives any second start time to appear before the test asserts
     * there is none. A finished zip starts no activity.
     */
    @Test
    public void notificationsShowProgressAndHandFinishedApkToInstaller() throws Exception {
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        serve("quiet.txt", 5000);
        start("quiet.txt");
        await("quiet.txt", DownLoadTask.FINISHED);
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        ServiceManager.getInstance(activity).showNotify(R.drawable.download_file_apk);
        serve("app.apk", 5000);
        start("app.apk");
        await("app.apk", DownLoadTask.FINISHED);
        waitUntil("the finished notification", () -> {
            List<Notification> shown = shadowOf(notifications).getAllNotifications();
            return shown.size() == 1 && "下载完成".equals(shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        });
        waitUntil("the installer", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Thread.sleep(300);
        Notification done = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("tb_app.apk", done.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.obtavio.download.fileprovider", install.getData().getAuthority());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        serve("pack.zip", 5000);
        start("pack.zip");
        await("pack.zip", DownLoadTask.FINISHED);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
