package com.dalritec.bquick;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dalritec.bqcalendar.SrlService;
import com.dalritec.bquick.util.Utils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** Requests through the bound SrlService against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BqServiceTest {
    /**
     * Each byte is i * 7 cut to a byte, so a misplaced offset changes the content; index 5000
     * holds (byte) 35000, which is 184 as unsigned and -72 as a Java byte.
     */
    static final byte[] DATA = new byte[20000];
    static { for (int i = 0; i < DATA.length; i++) DATA[i] = (byte) (i * 7); }

    HttpServer server;
    String base;
    BqApplication app;
    /**
     * /slow handlers and the blocking image callback wait on this latch for up to 8 seconds; one
     * countDown releases all of them.
     */
    final CountDownLatch slow = new CountDownLatch(1);
    /**
     * inFlight counts /slow requests being held right now; maxInFlight keeps the highest value it
     * reached.
     */
    final AtomicInteger inFlight = new AtomicInteger(), maxInFlight = new AtomicInteger();
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    volatile String range;
    final AtomicInteger imageHits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Without an executor, HttpServer handles exchanges on its own single thread, so one held
        // /slow request would block every other path.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = (BqApplication) RuntimeEnvironment.getApplication();
        // bindService hands over the binder of the service the manifest declares for the action
        Intent intent = new Intent("com.dalritec.bqcalendar.SERVICE").setPackage(app.getPackageName());
        // Robolectric returns this binder to any bindService call for the component, so requests
        // reach a service created directly here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SrlService.class),
                Robolectric.buildService(SrlService.class, intent).create().get().onBind(intent));
    }

    @After
    public void tearDown() {
        slow.countDown();
        server.stop(0);
    }

    void serve(HttpExchange ex) throws java.io.IOException {
        String path = ex.getRequestURI().getPath();
        // The request body is always read; /post keeps it as the reply because no branch replaces
        // it, which is how "b=2" comes back.
        byte[] body = read(ex.getRequestBody());
        int code = 200;
        String query = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // /get echoes the raw query, so a GET's parameters show up in its result.
        if (path.equals("/get")) body = query.getBytes();
        else if (path.equals("/auth")) {
            // asks for basic auth, then shows the query and the credentials it got
            if (auth == null) ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"bq\"");
            // Without an Authorization header the reply is 401 with the Basic challenge.
            code = auth == null ? 401 : 200;
            body = (query + " " + auth).getBytes();
        }
        else if (path.equals("/whole")) body = DATA; // ignores Range
        else if (path.equals("/chunked")) body = DATA; // sent with no length
        else if (path.equals("/missing")) code = 404;
        else if (path.equals("/slow")) {
            // accumulateAndGet with Math::max keeps the peak number of concurrent /slow requests.
            maxInFlight.accumulateAndGet(inFlight.incrementAndGet(), Math::max);
            try { slow.await(8, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            inFlight.decrementAndGet();
        } else if (path.equals("/img")) {
            imageHits.incrementAndGet();
            body = png(400, 200);
        } else if (path.equals("/file")) {
            String r = ex.getRequestHeaders().getFirst("Range");
            // Removing every non-digit from "bytes=5000-" leaves 5000, so only the open form
            // bytes=N- is expected here.
            int from = r == null ? 0 : Integer.parseInt(r.replaceAll("\\D", ""));
            if (r != null) { range = r; code = 206; }
            // Sends DATA from the requested offset to the end, with 206 when a Range was given.
            body = Arrays.copyOfRange(DATA, from, DATA.length);
        }
        try {
            // A length of 0 makes HttpExchange use chunked encoding, so /chunked sends no
            // Content-Length.
            ex.sendResponseHeaders(code, path.equals("/chunked") ? 0 : body.length);
            ex.getResponseBody().write(body);
        } catch (java.io.IOException e) { } // the download's first look hangs up after the status
        ex.close();
    }

    static byte[] read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reads until read returns -1; a blocking read into a non-empty buffer never returns 0
        // before the end.
        for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
        return out.toByteArray();
    }

    static byte[] png(int w, int h) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A black RGB image of w by h encoded as PNG on the JVM side; tests compare a cached file
        // with a new call for the same size.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    static void await(BooleanSupplier done) throws Exception {
        // Up to 3000 rounds of idling plus 10 ms, about 30 seconds; the assert after the loop
        // fails the test on timeout.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    static Map<String, String> map(String... kv) {
        Map<String, String> m = new HashMap<>();
        // Takes keys and values in pairs; an odd count throws on the last key.
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /** Records what a request callback hears. */
    static class Heard extends IBqRequestCallback.Stub {
        /**
         * Callbacks arrive on worker threads, so the lists and maps read by await are
         * synchronized.
         */
        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final Map<String, String> done = Collections.synchronizedMap(new HashMap<String, String>());
        final Map<String, long[]> progress = new HashMap<>();
        public void onRequestStart(String action) { events.add("start " + action); }
        public void onRequestProgressUpdate(String action, long part, long total) { progress.put(action, new long[]{part, total}); }
        public void onRequestCompleted(String action, int status, String result) { done.put(action, status + " " + result); }
        public void onRequestCanceled(String action) { events.add("cancel " + action); }
        public boolean loadBqImageBitmapAtHere(String url, String path, String name) { return false; }
    }

    @Test
    public void getAndPostThroughTheService() throws Exception {
        Heard heard = new Heard();
        app.startRequest("g", BqRequestMethod.Method_Get, base + "/get", map("a", "1"), heard, false);
        app.startRequest("p", BqRequestMethod.Method_Post, base + "/post", map("b", "2"), heard, false);
        // An empty action and an empty URL must each complete with status -2 and a null result.
        app.startRequest("", BqRequestMethod.Method_Get, base + "/get", null, heard, false);
        app.startRequest("u", BqRequestMethod.Method_Get, "", null, heard, false);
        // an empty action or url is answered at once, before any service runs
        assertEquals("-2 null", heard.done.get(""));
        assertEquals("-2 null", heard.done.get("u"));
        // Four completions: the two answered at once, plus the get and the post from the server.
        await(() -> heard.done.size() == 4);
        assertEquals("200 a=1", heard.done.get("g"));
        assertEquals("200 b=2", heard.done.get("p"));
        assertTrue(heard.events.containsAll(Arrays.asList("start g", "start p")));
    }

    @Test
    public void getSendsCredentialsAsAHeaderAndTakesNoParams() throws Exception {
        Heard heard = new Heard();
        // The two base_auth entries leave the parameters and become the header: Base64 of "n:p" is
        // bjpw, and only a=1 reaches the query.
        app.startRequest("a", BqRequestMethod.Method_Get, base + "/auth", map("a", "1", "base_auth_name", "n", "base_auth_pass", "p"), heard, false);
        await(() -> heard.done.containsKey("a"));
        assertEquals("200 a=1 Basic bjpw", heard.done.get("a"));
        // a task given no parameter map still sends its request
        BqGetServiceTask task = new BqGetServiceTask(null, "n", base + "/get", null, heard, null, false);
        // doInBackground runs on the test thread here, so status can be checked as soon as it
        // returns.
        task.doInBackground();
        assertEquals(200, task.status);
    }

    @Test
    public void downloadsToFiles() throws Exception {
        Heard heard = new Heard();
        String dir = app.getCacheDir().getPath();
        // Both download methods must write the whole file, report status 10000, and report full
        // progress at the end.
        app.startRequest("d", BqRequestMethod.Method_Download, base + "/file", map("path", dir, "name", "d.bin"), heard, true);
        app.startRequest("l", BqRequestMethod.Method_Loopj_Download, base + "/file", map("path", dir, "name", "l.bin"), heard, false);
        await(() -> heard.done.size() == 2);
        assertEquals("10000 Download File Completed !", heard.done.get("d"));
        assertEquals("10000 Download File Completed !", heard.done.get("l"));
        assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "d.bin").toPath()));
        assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "l.bin").toPath()));
        assertArrayEquals(new long[]{DATA.length, DATA.length}, heard.progress.get("d"));
        assertArrayEquals(new long[]{DATA.length, DATA.length}, heard.progress.get("l"));
        // The .bqtmp temp file is removed once the download completes.
        assertFalse(new File(dir, "d.bin.bqtmp").exists());
    }

    @Test
    public void tempFileHeaderResumesADownload() throws Exception {
        // 8 bytes big-endian full length, then the bytes already received
        File dir = app.getCacheDir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "r.bin.bqtmp"))) {
            out.write(Utils.longToByte(DATA.length));
            // The first 5000 bytes of DATA after the header, as if a download stopped there.
            out.write(DATA, 0, 5000);
        }
        Heard heard = new Heard();
        app.startRequest("r", BqRequestMethod.Method_Download, base + "/file", map("path", dir.getPath(), "name", "r.bin"), heard, true);
        await(() -> heard.done.containsKey("r"));
        // The resume asks for the bytes after the 5000 already held, and the finished file is the
        // whole of DATA.
        assertEquals("bytes=5000-", range);
        assertEquals("10000 Download File Completed !", heard.done.get("r"));
        assertArrayEquals(DATA, Files.readAllBytes(new File(dir, "r.bin").toPath()));
        assertFalse(new File(dir, "r.bin.bqtmp").exists());
    }

    @Test
    public void downloadTakesWhatTheServerCanGive() throws Exception {
        File dir = app.getCacheDir();
        // a tmp file with a part, or one longer than the body, then a server that ignores Range,
        // one that sends no length, and a file that is missing with no reserve address
        try (FileOutputStream out = new FileOutputStream(new File(dir, "w.bin.bqtmp"))) {
            // w.bin.bqtmp holds a header for the full length and the first 5000 bytes.
            out.write(Utils.longToByte(DATA.length));
            out.write(DATA, 0, 5000);
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "o.bin.bqtmp"))) {
            // o.bin.bqtmp holds more bytes than the server has.
            out.write(Utils.longToByte(DATA.length + 5000));
            out.write(new byte[DATA.length + 5000]);
        }
        Heard heard = new Heard();
        // The /whole server answers 200 with all of DATA even when a Range is sent.
        app.startRequest("w", BqRequestMethod.Method_Download, base + "/whole", map("path", dir.getPath(), "name", "w.bin"), heard, false);
        app.startRequest("o", BqRequestMethod.Method_Download, base + "/file", map("path", dir.getPath(), "name", "o.bin"), heard, false);
        // /chunked sends no length, so the client must read to the end of the stream.
        app.startRequest("c", BqRequestMethod.Method_Download, base + "/chunked", map("path", dir.getPath(), "name", "c.bin"), heard, false);
        app.startRequest("m", BqRequestMethod.Method_Download, base + "/missing", map("path", dir.getPath(), "name", "m.bin"), heard, false);
        await(() -> heard.done.size() == 4);
        for (String name : new String[]{"w", "o", "c"}) {
            // The three files must complete as the full DATA however the server answered.
            assertEquals(name, "10000 Download File Completed !", heard.done.get(name));
            assertArrayEquals(name, DATA, Files.readAllBytes(new File(dir, name + ".bin").toPath()));
        }
        assertEquals("404 Download Response Exception !", heard.done.get("m"));
    }

    @Test
    public void fullSlotsKeepTheirTasksWhenNoneOfTheirKindWaits() throws Exception {
        // Image loads block in this callback on the slow latch, so they keep their slots just as
        // the /slow downloads do.
        Heard heard = new Heard() {
            @Override public boolean loadBqImageBitmapAtHere(String url, String path, String name) {
                try { slow.await(8, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                return false;
            }
        };
        String dir = app.getCacheDir().getPath();
        for (int i = 0; i < 5; i++) {
            app.startRequest("d" + i, BqRequestMethod.Method_Download, base + "/slow", map("path", dir, "name", "s" + i), heard, false);
            app.startRequest("i" + i, BqRequestMethod.Method_LoadImage, base + "/img", map("path", dir, "name", "i" + i), heard, false);
        }
        // All ten started: five downloads held at the server and five image loads held in the
        // callback.
        await(() -> inFlight.get() == 5 && heard.events.size() == 10);
        // five downloads and five image loads run; a request of another kind takes none's place
        app.startRequest("g", BqRequestMethod.Method_Get, base + "/get", map("a", "1"), heard, false);
        // A Get arrives while those run and must still complete.
        await(() -> heard.done.containsKey("g"));
        slow.countDown();
        // each task has a start, a cancelled one a cancel too
        await(() -> heard.done.size() + heard.events.size() == 22);
        // Eleven starts and eleven completions make 22 with no cancels, so no running task was
        // dropped for the Get.
        assertEquals(11, heard.done.size());
    }

    @Test
    public void cancelAndAtMostFiveAtOnce() throws Exception {
        Heard heard = new Heard();
        // Seven gets to /slow with null parameters; their queries are empty.
        for (int i = 0; i < 7; i++) app.startRequest("s" + i, BqRequestMethod.Method_Get, base + "/slow", null, heard, false);
        await(() -> inFlight.get() == 5);
        // Gives a sixth request time to start if it wrongly could, before s6 is checked.
        Thread.sleep(200);
        assertTrue(app.isRunningRequest("s0"));
        assertFalse(app.isRunningRequest("s6")); // only queued
        app.cancelRequest("s0");
        slow.countDown();
        // s1 to s6 complete, and s0 reports only its cancel.
        await(() -> heard.done.size() == 6 && heard.events.contains("cancel s0"));
        assertNull(heard.done.get("s0"));
        // The empty query makes the result "200 " with a trailing space.
        assertEquals("200 ", heard.done.get("s6"));
        assertFalse(app.isRunningRequest("s0"));
        // The peak at the server never passed five gets at once.
        assertEquals(5, maxInFlight.get());
    }

    /** An activity that shows what its requests report. */
    public static class Probe extends BqActivity {
        /**
         * Filled from callbacks on other threads, so it is synchronized.
         */
        final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        @Override public void onRequestStart(String action) { heard.add("start " + action); }
        @Override public void onRequestCompleted(String action, int status, String result) { heard.add(action + " " + status + " " + result); }
    }

    @Test
    public void activityRequestComesBackThroughItsModel() throws Exception {
        // the factory keeps one model per process; it serves this test's application
        BqModelFactory.getModelWithName(BqActivity.BqDefaultModel.class.getName(), true).app = app;
        // Probe overrides the activity's request callbacks, so its list records what the model
        // reports.
        Probe probe = Robolectric.buildActivity(Probe.class).setup().get();
        probe.startRequest("m", BqRequestMethod.Method_Get, base + "/get", map("q", "z"));
        await(() -> probe.heard.contains("m 200 q=z"));
        // The start must be reported before the result.
        assertEquals("start m", probe.heard.get(0));
    }

    static class Seen implements BqImageCallback {
        final List<Float> progress = new ArrayList<>();
        /**
         * Set on a loading thread and polled by await, hence volatile.
         */
        volatile BqImage loaded;
        public void onUpdateDownloadProgress(BqImage image, float percent) { progress.add(percent); }
        public void onLoadImageCompleted(BqImage image) { loaded = image; }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void imageIsDownloadedIntoTheCacheThenOnlyLoaded() throws Exception {
        BqImageCacheManager cache = app.getImageCacheManager();
        // the url goes into the action Base64-encoded: a long one with '#' comes back whole
        String url = base + "/img?long=0123456789012345678901234567890123456789012345678901234567890123456789#top";
        Seen seen = new Seen();
        cache.getImage(url, seen);
        await(() -> seen.loaded != null);
        // The image lands in the cache folder under the name from getNameWithUrl, byte for byte as
        // served.
        assertArrayEquals(png(400, 200), Files.readAllBytes(new File(app.getImageCachePath(), cache.getNameWithUrl(url)).toPath()));
        assertEquals(100, seen.loaded.getImage().get().getWidth()); // 400 px, loadImageWidth 96: a quarter
        // Progress ends with 1f, that is, complete.
        assertTrue(seen.progress.contains(1f));
        // a file already in the cache is only loaded
        String cached = base + "/img?cached";
        // Written into the cache ahead, so getImage can load it without a request.
        Files.write(new File(app.getImageCachePath(), cache.getNameWithUrl(cached)).toPath(), png(400, 200));
        Seen again = new Seen();
        cache.getImage(cached, again);
        await(() -> again.loaded != null);
        // Only the first URL reached the server; the second was read from its cache file.
        assertEquals(1, imageHits.get());
    }

    @Test
    public void cacheRecyclesOlderBitmapsPastItsLimit() throws Exception {
        BqImageCacheManager cache = app.getImageCacheManager();
        cache.setCache2MaxLength(1); // 1M pixels
        // The width is above the 1000 px images, so each loads at 1000 by 600, that is 600000
        // pixels.
        cache.setLoadImageWidth(2000);
        BqImage[] images = new BqImage[3];
        for (int i = 0; i < 3; i++) {
            String url = base + "/img?n=" + i;
            // Each file is put in the cache first, so loading needs no server.
            Files.write(new File(app.getImageCachePath(), cache.getNameWithUrl(url)).toPath(), png(1000, 600));
            Seen seen = new Seen();
            images[i] = cache.getImage(url, seen);
            await(() -> seen.loaded != null);
        }
        // loading the third, the two before it reach 1.2M pixels: the older one is let go
        assertNull(images[0].getImage().get());
        // The two newest stay, since together they fit under the limit.
        assertNotNull(images[1].getImage().get());
        assertNotNull(images[2].getImage().get());
    }

    @Test
    public void anImageAskedForAgainIsRecentAndACallbackIsLetGoOnceServed() throws Exception {
        BqImageCacheManager cache = app.getImageCacheManager();
        cache.setCache2MaxLength(1); // 1M pixels
        cache.setLoadImageWidth(2000);
        BqImage[] images = new BqImage[3];
        // Asking for 0 again makes it the most recent, so when 2 loads, 1 is the oldest and is the
        // one recycled.
        for (int i : new int[]{0, 1, 0, 2}) {
            String url = base + "/img?again=" + i;
            Files.write(new File(app.getImageCachePath(), cache.getNameWithUrl(url)).toPath(), png(1000, 600));
            Seen seen = new Seen();
            // Only a weak reference stays once seen is cleared, so the cache is the only thing
            // that could keep the callback alive.
            WeakReference<Seen> ref = new WeakReference<>(seen);
            images[i] = cache.getImage(url, seen);
            seen = null;
            await(() -> ref.get().loaded != null);
            // Asks for collection up to 20 times, 20 ms apart, before checking that the served
            // callback was let go.
            for (int j = 0; j < 20 && ref.get() != null; j++) { System.gc(); Thread.sleep(20); }
            assertNull(ref.get());
        }
        // the first was asked for again after the second, so the second is let go
        assertNotNull(images[0].getImage().get());
        // The second image is the one let go.
        assertNull(images[1].getImage().get());
        assertNotNull(images[2].getImage().get());
    }
}
