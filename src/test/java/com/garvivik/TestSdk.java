/*
 * Runs the ad SDK the way a game does against a StubServer, from a state like a fresh process. The
 * constructor resets Ad's static fields, directly or by reflection. It then starts the server on a
 * data folder, sends this JVM's HTTP(S) through it and builds a Robolectric activity. start()
 * calls Ad.Start and waits for its loader thread. The AdListener callbacks then feed the loads
 * queue and the show and dismiss counters. Work posted to the main looper runs only when idle() is
 * called, so start() and loaded() idle after waiting.
 */
package com.garvivik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import stubserver.StubServer;

/** Runs the SDK as a game does, against the stand-in server on a data folder. */
public class TestSdk implements AdListener {
    public static final String PACKAGE = "com.wd1.sample";
    /**
     * Host and path of this package's config; under the server's DATA/HOST/PATH layout the file
     * served is the data folder plus this path.
     */
    public static final String CFG = "cfg.adsdk.example/android/ads/cfg/en/" + PACKAGE + ".dat";
    /**
     * Static per class loader, so each Robolectric sandbox loads the library once.
     */
    private static boolean engineLoaded = false;

    /**
     * Lets the test thread block until OnAdLoaded arrives, which may be on another thread; each
     * call adds one entry.
     */
    public final LinkedBlockingQueue<Boolean> loads = new LinkedBlockingQueue<Boolean>();
    public int showed, dismissed;
    public StubServer server;
    public Activity activity;

    /** A cold start: the SDK's static state as a new process has it. */
    public TestSdk(File data) throws Exception {
        Ad.instance = null;
        Ad.handler = null;
        Ad.adShowing = Ad.quitDialogShowing = false;
        Ad.currentAdUrl = Ad.currentPackName = null;
        Ad.regionOverride = 0;
        Wedo1RedemptionCode.mProgressDlg = null;
        // Each pair names a private static field of Ad and the value it gets; a renamed field
        // makes getDeclaredField throw and the constructor fail, and int fields take the boxed
        // Integer.
        Object[][] fields = { { "currentAd", null }, { "pendingAd", null },
                { "cfgText", null }, { "getParam", null }, { "cfgLoaded", false }, { "loadRequested", false },
                { "adCounter", 0 }, { "defaultApp", "" }, { "fullAdReflashSec", 172800 },
                { "fullAdIntervalSec", 300 }, { "primaAdIntervalSec", 300 }, { "videoTimesDayLimit", 10 } };
        for (Object[] f : fields) {
            Field field = Ad.class.getDeclaredField((String) f[0]);
            field.setAccessible(true);
            field.set(null, f[1]);
        }
        // Each map gets a new instance of its declared type through a no-argument constructor, so
        // the declared type must be a concrete class, not an interface.
        for (String map : new String[] { "readyConfigs", "updateConfigs" }) {
            Field field = Ad.class.getDeclaredField(map);
            field.setAccessible(true);
            field.set(null, field.getType().getDeclaredConstructor().newInstance());
        }
        // Port 0 lets the system pick a free port.
        server = new StubServer(data, 0);
        // Sets JVM-wide system properties, so the proxy stays in force for later code until
        // another TestSdk replaces it.
        server.useAsProxy();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    public TestSdk() throws Exception {
        this(new File("stubs/data"));
    }

    /** Ad.Start as the game calls it, back when the config is loaded. */
    public TestSdk start() throws Exception {
        Ad.Start(activity, this, PACKAGE, true);
        // Ad.Start leaves its loader thread in Ad.instance; when it is null there is nothing to
        // join.
        Thread loader = Ad.instance;
        if (loader != null) loader.join(20000);
        idle();
        return this;
    }

    /** Waits for the next OnAdLoaded. */
    public boolean loaded() throws InterruptedException {
        // Returns null after 20 seconds without a callback, which gives false.
        Boolean result = loads.poll(20, TimeUnit.SECONDS);
        idle();
        return result != null && result;
    }

    public static void idle() {
        // Robolectric's paused main looper runs posted runnables only when idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public long count(String request) {
        return server.requests.stream().filter(request::equals).count();
    }

    /** The sample data in a temp folder that a test may change. */
    public static File sampleCopy() throws IOException {
        Path from = new File("stubs/data").toPath(), to = Files.createTempDirectory("wd1data");
        try (Stream<Path> files = Files.walk(from)) {
            // Casting the method reference to Iterable lets for-each walk the stream, which
            // try-with-resources then closes.
            for (Path p : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(p)) {
                    Files.createDirectories(to.resolve(from.relativize(p)).getParent());
                    Files.copy(p, to.resolve(from.relativize(p)));
                }
            }
        }
        return to.toFile();
    }

    /** The game engine's JNI stand-in, loaded once in each sandbox through a copy of its own. */
    public static void loadEngine() throws IOException {
        if (engineLoaded) return;
        // A fresh temp copy gives each class loader its own file, because the JVM lets only one
        // class loader load a given native library.
        Path copy = Files.createTempFile("wd1engine", ".so");
        Files.copy(new File("target/libwd1engine.so").toPath(), copy, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        System.load(copy.toString());
        engineLoaded = true;
    }

    @Override
    public void OnAdLoaded(boolean success, String message) {
        // The message is dropped; only the success flag is queued.
        loads.add(success);
    }

    @Override
    public void OnAdShowed() {
        showed++;
    }

    @Override
    public void OnAdDismissed() {
        dismissed++;
    }
}
