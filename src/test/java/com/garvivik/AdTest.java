/*
 * Robolectric tests for the Ad entry points against TestSdk, whose StubServer serves a config and
 * ad zips from sample data and counts requests per URL. Each test builds its own TestSdk, some
 * from an edited copy of the data, and stops its server afterwards. Checks go through Robolectric
 * shadows: logs tagged Analytics, dialogs, toasts, started intents, installed packages and posted
 * notifications.
 */
package com.garvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    /**
     * Download counts of these zip URLs tell whether an ad was fetched or served from the cache.
     */
    static final String PUZZLE_ZIP = "https://cfg.adsdk.example/android/ads/zip/com.wd1.puzzle/ad.zip";
    static final String RACING_ZIP = "https://cfg.adsdk.example/android/ads/zip/com.wd1.racing/ad.zip";
    TestSdk sdk;

    @After
    public void stopServer() {
        // sdk stays null when a test fails before creating one.
        if (sdk != null) sdk.server.stop();
    }

    /**
     * True when any log under the tag contains the text.
     */
    static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    /**
     * Registers the package with the shadow package manager, so installed-app checks find it.
     */
    static void install(String pack) {
        PackageInfo info = new PackageInfo();
        info.packageName = pack;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Collects ImageButtons depth first in child order; tests pick buttons by their position in
     * this list.
     */
    static List<ImageButton> buttons(View view, List<ImageButton> found) {
        if (view instanceof ImageButton) found.add((ImageButton) view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) buttons(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    @Test
    public void startLoadsTheConfigAndItsSettings() throws Exception {
        sdk = new TestSdk();
        // Defaults before start are 300 and 172800; after start the config gives 120 and 86400.
        assertEquals(300, Ad.GetFullAdInterval());
        assertEquals(172800, Ad.GetFullAdResetInterval());
        assertNull(Ad.GetCfgValue("chuanshanjia_banner"));
        sdk.start();
        assertTrue(logged("Analytics", "UA-XXXXXXXX-14 screenview " + AdResources.screenName));
        assertTrue(logged("Analytics", "UA-XXXXXXXX-15 screenview google play: no"));
        // Start requests the config and hit.txt exactly once each.
        assertEquals(1, sdk.count("https://" + TestSdk.CFG));
        assertEquals(1, sdk.count("https://cfg.adsdk.example/android/ads/hit.txt"));
        assertEquals(120, Ad.GetFullAdInterval());
        assertEquals(86400, Ad.GetFullAdResetInterval());
        assertEquals(60, Ad.GetJniAdInterval());
        assertEquals(5, Ad.GetVideoTimesLimit());
        assertEquals(20261201L, Ad.GetVersionTime());
        assertEquals("7", Ad.GetCfgValue("chuanshanjia_banner"));
        // Clearing the field and reading the preferences back restores 20261201, so start saved
        // it.
        AdScheduler.versionTime = 0;
        AdScheduler.init(sdk.activity);
        assertEquals(20261201L, Ad.GetVersionTime());
        assertNull(ShadowToast.getLatestToast());

        // A context whose package lacks the notification layout makes Start show a toast naming
        // the missing file.
        Ad.Start(new ContextWrapper(sdk.activity) {
            @Override
            public String getPackageName() {
                return "com.without.layout";
            }
        }, sdk, TestSdk.PACKAGE, true);
        // Joins the SDK's loader thread for up to 20 seconds, so its toast exists before the
        // check.
        Thread loader = Ad.instance;
        if (loader != null) loader.join(20000);
        assertEquals("缺少资源 res/layout/icz_notification.xml", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theBackupHostAndTheDeviceInfoVariantServeTheConfig() throws Exception {
        File data = TestSdk.sampleCopy();
        // The config is moved from the cfg host's path to the cfgbk host's path; start then makes
        // one request to the main host and still gets the same version time.
        File backup = new File(data, TestSdk.CFG.replace("cfg.adsdk", "cfgbk.adsdk"));
        backup.getParentFile().mkdirs();
        Files.move(new File(data, TestSdk.CFG).toPath(), backup.toPath());
        sdk = new TestSdk(data).start();
        assertEquals(1, sdk.count("https://" + TestSdk.CFG));
        assertEquals(20261201L, Ad.GetVersionTime());
        sdk.server.stop();

        sdk = new TestSdk();
        // With regionOverride 1 the SDK asks for the /zh/ config and calls deviceinfo.php, and
        // gets a different version time.
        Ad.regionOverride = 1;
        sdk.start();
        assertEquals(1, sdk.count("https://" + TestSdk.CFG.replace("/en/", "/zh/")));
        assertEquals(1, sdk.count("https://cfg.adsdk.example/android/ads/deviceinfo.php"));
        assertEquals(20261203L, Ad.GetVersionTime());
        // The query carries package, country and language in that order, here from Robolectric's
        // US English locale.
        assertTrue(AdStorage.getDeviceInfo(sdk.activity).contains("pak=com.wd1.sample&country=US&lang=en"));
    }

    @Test
    public void anAdLoadsShowsAndIsClicked() throws Exception {
        sdk = new TestSdk().start();
        // With this package installed, the click intent below is aimed at it.
        install("com.android.vending");
        // ShowAd returns false before any ad is loaded.
        assertFalse(Ad.ShowAd(sdk.activity));
        Ad.LoadAd(sdk.activity);
        assertTrue(sdk.loaded());
        assertTrue(Ad.IsAdReady());
        assertEquals(1, sdk.count(PUZZLE_ZIP));

        assertTrue(Ad.ShowAd(sdk.activity));
        // A second ShowAd while the ad is showing returns false, and showed stays 1.
        assertFalse(Ad.ShowAd(sdk.activity));
        assertEquals(1, sdk.showed);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageButton close = buttons(dialog.getWindow().getDecorView(), new ArrayList<ImageButton>()).get(0);
        // The close button starts invisible and appears after one second of looper time.
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, close.getVisibility());

        // The ad image is the first child next to the close button.
        View ad = ((ViewGroup) close.getParent()).getChildAt(0);
        assertTrue(ad instanceof AdImageView);
        // A click opens the market page with a referrer, logs a click event, closes the dialog and
        // loads the next ad, downloading the racing zip.
        ad.performClick();
        TestSdk.idle();
        Intent open = shadowOf(sdk.activity).getNextStartedActivity();
        assertEquals("com.android.vending", open.getPackage());
        assertTrue(open.getData().toString().startsWith("market://details?id=com.wd1.puzzle&referrer="));
        assertTrue(logged("Analytics", "market://details?id=com.wd1.puzzle####ClickAdEvent####google"));
        assertFalse(dialog.isShowing());
        assertEquals(1, sdk.dismissed);
        assertTrue(sdk.loaded());
        assertEquals(1, sdk.count(RACING_ZIP));
    }

    // the rotation, with the default app on every second pick
    @Test
    public void theDefaultAppComesOnEverySecondPick() throws Exception {
        sdk = new TestSdk().start();
        Ad.LoadAd(sdk.activity);
        List<String> shown = new ArrayList<String>();
        // Four show and dismiss rounds alternate puzzle and racing; ResetAd below starts again at
        // puzzle.
        for (int i = 0; i < 4; i++) {
            assertTrue(sdk.loaded());
            Ad.ShowAd(sdk.activity);
            shown.add(Ad.currentPackName);
            ShadowDialog.getLatestDialog().dismiss();
            TestSdk.idle();
        }
        assertEquals(List.of("com.wd1.puzzle", "com.wd1.racing", "com.wd1.puzzle", "com.wd1.racing"), shown);
        assertTrue(sdk.loaded());
        Ad.ResetAd(sdk.activity);
        assertTrue(sdk.loaded());
        Ad.ShowAd(sdk.activity);
        assertEquals("com.wd1.puzzle", Ad.currentPackName);
    }

    @Test
    public void entriesPastTheTwentiethAreLoaded() throws Exception {
        File data = TestSdk.sampleCopy();
        File cfg = new File(data, TestSdk.CFG);
        // ad2 becomes ad21 and ad2 to ad20 are filled with enabled entries; the second load shows
        // racing, so entries past the twentieth are read.
        StringBuilder text = new StringBuilder(new String(Files.readAllBytes(cfg.toPath())).replace("[ad2]", "[ad21]"));
        for (int i = 2; i <= 20; i++)
            text.append("\n[ad" + i + "]name=com.wd1.none" + i + ";zip=https://cfg.adsdk.example/none.zip;enable=1");
        Files.write(cfg.toPath(), text.toString().getBytes());
        sdk = new TestSdk(data).start();
        Ad.LoadAd(sdk.activity);
        assertTrue(sdk.loaded());
        Ad.LoadAd(sdk.activity);
        assertTrue(sdk.loaded());
        Ad.ShowAd(sdk.activity);
        assertEquals("com.wd1.racing", Ad.currentPackName);
    }

    @Test
    public void cachedEntriesFollowTheConfigAtTheNextStart() throws Exception {
        File data = TestSdk.sampleCopy();
        sdk = new TestSdk(data).start();
        Ad.LoadAd(sdk.activity);
        assertTrue(sdk.loaded());
        sdk.server.stop();

        // unchanged version: the cached ad.zip is shown without a download
        sdk = new TestSdk(data).start();
        Ad.LoadAd(sdk.activity);
        assertTrue(sdk.loaded());
        // The second start finds version 3 cached and downloads nothing.
        assertEquals(0, sdk.count(PUZZLE_ZIP));
        sdk.server.stop();

        // a new version is downloaded again
        File cfg = new File(data, TestSdk.CFG);
        String text = new String(Files.readAllBytes(cfg.toPath()));
        // Raising the version from 3 to 4 makes the next start fetch the puzzle zip again.
        Files.write(cfg.toPath(), text.replace("version=3", "version=4").getBytes());
        sdk = new TestSdk(data).start();
        Ad.LoadAd(sdk.activity);
        assertTrue(sdk.loaded());
        assertEquals(1, sdk.count(PUZZLE_ZIP));
        sdk.server.stop();

        // an entry no longer listed loses its folder
        File puzzle = new File(AdStorage.getBaseDir() + "com.wd1.puzzle");
        assertTrue(puzzle.isDirectory());
        // Drops the ad1 line and renumbers ad2 as ad1; the next start deletes the puzzle folder.
        Files.write(cfg.toPath(), text.replaceAll("\\[ad1\\].*\n", "").replace("[ad2]", "[ad1]").getBytes());
        sdk = new TestSdk(data).start();
        assertFalse(puzzle.exists());
    }

    @Test
    public void anInstalledAppIsNotAdvertised() throws Exception {
        // Installed before start, so the puzzle is skipped, its zip is never fetched and racing is
        // shown.
        install("com.wd1.puzzle");
        sdk = new TestSdk().start();
        Ad.LoadAd(sdk.activity);
        assertTrue(sdk.loaded());
        Ad.ShowAd(sdk.activity);
        assertEquals("com.wd1.racing", Ad.currentPackName);
        assertEquals(0, sdk.count(PUZZLE_ZIP));
    }

    @Test
    public void theQuitDialogShowsTheAdAndItsButtons() throws Exception {
        sdk = new TestSdk().start();
        // With no ad loaded the quit dialog is a plain AlertDialog; its Rate button opens the
        // market page for com.garvivik.
        Ad.ShowQuitAd(sdk.activity);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Rate", alert.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSdk.idle();
        assertEquals("market://details?id=com.garvivik",
                shadowOf(sdk.activity).getNextStartedActivity().getData().toString());
        alert.dismiss();

        Ad.LoadAd(sdk.activity);
        assertTrue(sdk.loaded());
        // With an ad loaded the quit dialog has three image buttons, in view order support, yes
        // and cancel.
        Ad.ShowQuitAd(sdk.activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Ad.quitDialogShowing);
        List<ImageButton> buttons = buttons(dialog.getWindow().getDecorView(), new ArrayList<ImageButton>());
        assertEquals(3, buttons.size());
        buttons.get(0).performClick(); // Support us
        assertEquals("market://details?id=com.garvivik",
                shadowOf(sdk.activity).getNextStartedActivity().getData().toString());
        // Cancel closes the dialog without finishing the activity and an ad is still loaded.
        buttons.get(2).performClick(); // Cancel
        TestSdk.idle();
        assertFalse(dialog.isShowing());
        assertFalse(sdk.activity.isFinishing());
        assertTrue(sdk.loaded());

        Ad.ShowQuitAd(sdk.activity);
        buttons(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<ImageButton>()).get(1)
                .performClick(); // Yes
        // Yes finishes the activity.
        assertTrue(sdk.activity.isFinishing());
    }

    @Test
    public void aNativeAdIsHandedToTheEngine() throws Exception {
        // The native engine library must be loaded before the SDK starts.
        TestSdk.loadEngine();
        sdk = new TestSdk().start();
        Ad.LoadAd(sdk.activity);
        assertTrue(sdk.loaded());
        File out = new File(System.getenv("WD1ENGINE_OUT"));
        // Deleted first, so the check below sees a file written by this call.
        new File(out, "ad1.jpg").delete();
        // Writes ad.jpg and icon.png from the current ad's zip byte for byte as ad1.jpg and
        // icon1.png into the WD1ENGINE_OUT folder.
        Ad.SetJniAd(1, false);
        String zip = AdStorage.getBaseDir() + "com.wd1.puzzle/ad.zip";
        assertTrue(java.util.Arrays.equals(EngineUtil.FindZipData(zip, "ad.jpg"),
                Files.readAllBytes(new File(out, "ad1.jpg").toPath())));
        assertTrue(java.util.Arrays.equals(EngineUtil.FindZipData(zip, "icon.png"),
                Files.readAllBytes(new File(out, "icon1.png").toPath())));

        // Show and click for native ad 1 are logged with its market URL, and the click opens that
        // page.
        Ad.PostJniAdShowMsg(1);
        Ad.ClickJniAd(1);
        TestSdk.idle();
        assertTrue(logged("Analytics", "UA-XXXXXXXX-16 screenview market://details?id=com.wd1.puzzle####ShowJniAdEvent"));
        assertTrue(logged("Analytics", "market://details?id=com.wd1.puzzle####ClickJniAdEvent->com.wd1.sample"));
        assertTrue(shadowOf(sdk.activity).getNextStartedActivity().getData().toString()
                .startsWith("market://details?id=com.wd1.puzzle"));
    }

    @Test
    public void notificationsShowTheAdOrTheGamesMessage() throws Exception {
        sdk = new TestSdk().start();
        NotificationManager manager = (NotificationManager) sdk.activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Right after start no ad is current, so a null package posts nothing.
        Ad.ShowNotification(sdk.activity, null);
        assertEquals(0, shadowOf(manager).size());

        // Given a package, the notification uses icz_notification and opens that package's market
        // page.
        Ad.ShowNotification(sdk.activity, "com.wd1.racing");
        Notification ad = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(R.layout.icz_notification, ad.contentView.getLayoutId());
        assertEquals("market://details?id=com.wd1.racing",
                shadowOf(ad.contentIntent).getSavedIntent().getData().toString());

        PendingIntent open = PendingIntent.getActivity(sdk.activity, 1, new Intent("open"), PendingIntent.FLAG_IMMUTABLE);
        // The four-argument overload posts plain text under the caller's id 7 with the caller's
        // PendingIntent.
        Ad.ShowNotification(sdk.activity, "Your energy is full", open, 7);
        Notification plain = shadowOf(manager).getNotification(7);
        assertEquals("Your energy is full", plain.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(open, plain.contentIntent);
    }
}
