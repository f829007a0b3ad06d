/*
 * Runs the SDK and the ad adapters end to end as one Robolectric test that prints each result
 * instead of asserting it. A StubServer is started and used as proxy, and the native engine
 * library is loaded. Then a GameActivity, whose onCreate starts the SDK and requests an ad, hosts
 * an interstitial show, the quit dialog, the native ad hand-off, a redemption code and the three
 * adapters in turn. The static loads and redeemed are written by SDK callbacks and polled by
 * runUntil, which also runs main-looper tasks between polls.
 */
package com.wd1.sample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.engine.AdMgr;
import com.engine.ChuanShanJia;
import com.engine.ChuanShanJiaBanner;
import com.engine.ChuanShanJiaVideo;
import com.garvivik.Ad;
import com.garvivik.AdListener;
import com.garvivik.Wedo1RedemptionCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import stubserver.StubServer;

/**
 * The game's part, run under Robolectric against the stand-ins in stubs/:
 *   mvn -B test -Dtest=ExampleRun [-Dwd1.data=FOLDER] [-Dwd1.code=CODE]
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Counts OnAdLoaded calls: runUntil waits for 1 after startup and for 2 after the first ad
     * dialog is dismissed.
     */
    static volatile int loads = 0;
    /**
     * Set by the redemption listener; stays null until that listener has run, which is what the
     * last runUntil waits for.
     */
    static volatile String redeemed = null;

    public static class GameActivity extends Activity implements AdListener {
        RelativeLayout layout;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            layout = new RelativeLayout(this);
            setContentView(layout);
            // Passes this activity as both context and listener, so OnAdLoaded, OnAdShowed and
            // OnAdDismissed land here; it must come before LoadAd.
            Ad.Start(this, this, "com.wd1.sample", true);
            Ad.LoadAd(this);
        }

        @Override
        public void OnAdLoaded(boolean success, String message) {
            System.out.println("example: ad loaded: " + success + " (" + message + ")");
            // Counted on failure too, so a failed load also ends the wait in runUntil.
            loads++;
        }

        @Override
        public void OnAdShowed() {
            System.out.println("example: full-screen ad showed");
        }

        @Override
        public void OnAdDismissed() {
            System.out.println("example: full-screen ad dismissed");
        }
    }

    /** The main looper runs until the condition holds (the SDK works on its own threads too). */
    static void runUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 50 ms, about 20 seconds; on timeout it returns quietly and the run
        // goes on with the condition still false.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Runs the main-looper tasks posted since the last round, so callbacks the SDK posts
            // from its own threads can arrive.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        // The data folder can be overridden with -Dwd1.data.
        StubServer server = new StubServer(new File(System.getProperty("wd1.data", "stubs/data")), 0);
        // Set before the activity is built, because onCreate already starts the SDK and its first
        // requests.
        server.useAsProxy();
        System.load(new File("target/libwd1engine.so").getAbsolutePath());

        // setup() drives onCreate, so Ad.Start and Ad.LoadAd have run when this returns.
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        runUntil(() -> loads > 0);
        System.out.println("example: ShowAd: " + Ad.ShowAd(game) + ", ready: " + Ad.IsAdReady());
        // Closing the ad dialog; the wait below expects a second load after it.
        ShadowDialog.getLatestDialog().dismiss();
        runUntil(() -> loads > 1);

        Ad.ShowQuitAd(game);
        System.out.println("example: quit dialog showing: " + ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        // Lets the dismissal's posted work run before the native ad call.
        shadowOf(Looper.getMainLooper()).idle();

        Ad.SetJniAd(1, true);
        // WD1ENGINE_OUT, or the working folder when unset, is the folder whose files are listed as
        // the engine's ad files.
        File engineOut = new File(System.getenv().getOrDefault("WD1ENGINE_OUT", "."));
        System.out.println("example: native ad files: " + Arrays.toString(engineOut.list()));

        String code = System.getProperty("wd1.code", "WD1-GOLD-100");
        // Returning true, which the listener contract says keeps the code as used, only when
        // result is 0, meaning the server answered.
        Wedo1RedemptionCode.Show((c, result, answer) -> {
            redeemed = "code " + c + ", result " + result + ", answer " + answer;
            return result == 0;
        }, "com.wd1.sample");
        // Lets the redemption dialog show, so getLatestAlertDialog finds it.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(code);
        // Submits the code typed into the dialog's EditText; the result comes back through the
        // listener above.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runUntil(() -> redeemed != null);
        System.out.println("example: redemption: " + redeemed);

        // One AdMgr shared by all three adapters; its public counters are printed below.
        AdMgr admgr = new AdMgr();
        ChuanShanJia full = new ChuanShanJia("5001", "901", "Sample", admgr, game, true, false);
        ChuanShanJiaBanner banner = new ChuanShanJiaBanner("5001", "902", "Sample", admgr, game, true, false);
        ChuanShanJiaVideo video = new ChuanShanJiaVideo("5001", "903", "Sample", admgr, game, true, false);
        banner.LoadAd(game, game.layout, null);
        shadowOf(Looper.getMainLooper()).idle();
        // The banner is shown before the interstitial, so the next print reveals whether showing
        // the interstitial hid it.
        banner.Show(true);
        banner.TopAd(false, 0);
        System.out.println("example: banner showed: " + banner.IsBannerShowed() + ", seed " + banner.GetRandSeed());
        full.Show(true);
        System.out.println("example: interstitial showed: " + full.IsShow() + ", full ads shown " + admgr.fullAdShowTimes
                + ", banner still showed: " + banner.IsBannerShowed());
        video.ShowVideo();
        System.out.println("example: video #" + video.GetIndex() + " showed: " + video.IsVideoShow()
                + ", videos completed " + admgr.videoAdCompletedTimes);
        server.stop();
    }
}
