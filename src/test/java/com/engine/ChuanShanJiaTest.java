/*
 * Robolectric tests for the three ad adapters, each on a fresh TestSdk whose activity shows an
 * empty RelativeLayout. The anonymous AdMgr records every full-ad finish report as "success
 * index", so the tests can see when loads and reloads happen. Main-looper tasks run only when a
 * test calls idle() or idleFor. That lets each test choose when loads, retries and dismissals
 * land. The tests expect a code id of "" to make a load fail and ids such as "banner", "full" or
 * "video" to load.
 */
package com.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.garvivik.TestSdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChuanShanJiaTest {
    final List<String> finished = new ArrayList<String>();
    /**
     * Calls super first, so the base logging still runs before the report is recorded.
     */
    final AdMgr admgr = new AdMgr() {
        @Override
        public void onFullAdFinish(FullAdObj ad, boolean success, int index) {
            super.onFullAdFinish(ad, success, index);
            finished.add(success + " " + index);
        }
    };
    TestSdk sdk;
    Activity activity;
    RelativeLayout layout;

    @Before
    public void coldStart() throws Exception {
        sdk = new TestSdk();
        activity = sdk.activity;
        layout = new RelativeLayout(activity);
        activity.setContentView(layout);
    }

    /**
     * Stopped after each test, since the next test's TestSdk brings its own server.
     */
    @After
    public void stopServer() {
        sdk.server.stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anInterstitialLoadsShowsAndReloadsAfterDismissal() {
        // The banner is loaded first so the test can check that showing the interstitial hides it.
        ChuanShanJiaBanner banner = new ChuanShanJiaBanner("app", "banner", "Game", admgr, activity, true, false);
        banner.LoadAd(activity, layout, null);
        ChuanShanJia full = new ChuanShanJia("app", "full", "Game", admgr, activity, true, false);
        // One idle runs both adapters' posted loads; the interstitial reports success with index
        // 0.
        idle();
        banner.Show(true);
        assertEquals(List.of("true 0"), finished);

        // The first show counts one full-ad show and hides the banner that was showing.
        full.Show(true);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(full.IsShow());
        assertEquals(1, admgr.fullAdShowTimes);
        assertFalse(banner.IsBannerShowed());
        // Show while already showing opens no second dialog; the latest dialog is still the same
        // one.
        full.Show(true);
        assertSame(shown, ShadowDialog.getLatestDialog());

        // Dismissing starts a reload, which reports success with the same index 0 once idled.
        shown.dismiss();
        idle();
        assertFalse(full.IsShow());
        assertEquals(List.of("true 0", "true 0"), finished);
        full.Show(true);
        // After the reload a new dialog is shown and the show count reaches 2.
        assertNotSame(shown, ShadowDialog.getLatestDialog());
        assertEquals(2, admgr.fullAdShowTimes);
    }

    @Test
    public void anInterstitialRetriesTenSecondsAfterAnError() {
        // An empty code id fails at once and reports index -1.
        ChuanShanJia full = new ChuanShanJia("app", "", "Game", admgr, activity, false, false);
        idle();
        assertEquals(List.of("false -1"), finished);
        full.Show(true);
        assertFalse(full.IsShow());
        // Nine seconds bring no new report and the tenth brings the retry's second failure, so the
        // retry waits 10 seconds after an error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(1, finished.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("false -1", "false -1"), finished);
    }

    @Test
    public void aBannerSitsInTheLayoutShowsHidesAndMoves() throws Exception {
        // Started with the config: the seed is 50 before loading and 7 after.
        sdk.start();
        View gl = new View(activity);
        // gl is added first, so the banner's view is the layout's second child after loading.
        layout.addView(gl);
        ChuanShanJiaBanner banner = new ChuanShanJiaBanner("app", "banner", "Game", admgr, activity, true, false);
        assertEquals(50, banner.GetRandSeed());
        // Show before LoadAd has no effect.
        banner.Show(true);
        assertFalse(banner.IsBannerShowed());
        banner.LoadAd(activity, layout, gl);
        idle();
        assertEquals(7, banner.GetRandSeed());
        View view = layout.getChildAt(1);
        assertSame(layout, view.getParent());

        banner.Show(true);
        assertTrue(banner.IsBannerShowed());
        assertEquals(View.VISIBLE, view.getVisibility());
        assertSame(view, layout.getChildAt(1));
        // hideAd reaches this banner because a successful load added it to admgr's banner list.
        admgr.hideAd();
        assertFalse(banner.IsBannerShowed());
        assertEquals(View.GONE, view.getVisibility());
        // Once hidden, gl rather than the banner's view is the child at index 1.
        assertSame(gl, layout.getChildAt(1));

        // bTop picks top or bottom; pos 1 aligns right, -1 aligns left, and 5 sets neither side,
        // so the view stays centred.
        banner.TopAd(false, 1);
        int[] rules = ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
        banner.TopAd(true, -1);
        rules = ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_LEFT]);
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        banner.TopAd(true, 5);
        rules = ((RelativeLayout.LayoutParams) view.getLayoutParams()).getRules();
        // A sum of 0 means neither the left nor the right rule is set.
        assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_LEFT] + rules[RelativeLayout.ALIGN_PARENT_RIGHT]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_HORIZONTAL]);
    }

    @Test
    public void aBannerThatFailedLoadsAgain() {
        // A failed load adds no view; after mCodeID is set, a second LoadAd adds one, so an
        // earlier failure does not block a later load.
        ChuanShanJiaBanner banner = new ChuanShanJiaBanner("app", "", "Game", admgr, activity, true, false);
        banner.LoadAd(activity, layout, null);
        idle();
        assertEquals(0, layout.getChildCount());
        banner.mCodeID = "banner";
        banner.LoadAd(activity, layout, null);
        idle();
        assertEquals(1, layout.getChildCount());
    }

    @Test
    public void aRewardedVideoLoadsShowsAndRewards() throws Exception {
        ChuanShanJiaVideo video = new ChuanShanJiaVideo("app", "video", "Game", admgr, activity, true, false);
        // Index 0 before start, and not ready until the posted load runs.
        assertEquals(0, video.GetIndex());
        assertFalse(video.IsVideoReady());
        idle();
        assertTrue(video.IsVideoReady());
        // Showing counts one completed video right away and clears readiness until the next load.
        video.ShowVideo();
        assertTrue(video.IsVideoShow());
        assertFalse(video.IsVideoReady());
        assertEquals(1, admgr.videoAdCompletedTimes);
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertFalse(video.IsVideoShow());
        // After the dismissal and one second of looper time, a second show counts a second
        // completion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        video.ShowVideo();
        assertEquals(2, admgr.videoAdCompletedTimes);

        sdk.start();
        // After start both the existing video and one with a fresh AdMgr report 2, so the index
        // does not depend on the AdMgr.
        assertEquals(2, video.GetIndex());
        assertEquals(2, new ChuanShanJiaVideo("app", "video", "Game", new AdMgr(), activity, true, false).GetIndex());
    }

    @Test
    public void aVideoThatFailedIsNotReadyAndDoesNotShow() {
        // A failed video is never ready, and ShowVideo then opens no dialog at all.
        ChuanShanJiaVideo video = new ChuanShanJiaVideo("app", "", "Game", admgr, activity, false, false);
        idle();
        assertFalse(video.IsVideoReady());
        video.ShowVideo();
        assertFalse(video.IsVideoShow());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
