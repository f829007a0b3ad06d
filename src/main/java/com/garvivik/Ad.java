/*
 * Runs an in-app house-ad system. Start sets up analytics trackers and a scheduler, then launches
 * one background Ad thread whose run reads the cached config, downloads a fresh one from a primary
 * or backup URL, and splits its entries into readyConfigs (cached version matches) and
 * updateConfigs (ad.zip must be fetched again). pickNextAd runs on a short-lived thread: it
 * downloads or reuses an entry's ad.zip and decodes an image into the pending slot. ShowAd and the
 * quit dialog move that pending image into the current slot before drawing it. Native code reads
 * ready entries by index through SetJniAd, and its click and show reports come back through a
 * shared Handler. Nearly all state is static, so every Ad object, including the throwaway ones the
 * static methods create, shares the same configs, slots and counters.
 */
package com.garvivik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Extends Thread only so that run can serve as the config loader; the other instances exist to
 * reach the constructor's side effects and the instance methods pickNextAd and showQuitDialog.
 */
public class Ad extends Thread {
    /**
     * Assigned in Start only when the context is non-null, and the trackers below are built from
     * it.
     */
    private static GoogleAnalytics analytics;
    /**
     * Receives click hits from both dialogs and show hits from the quit dialog.
     */
    private static Tracker mainTracker ;
    /**
     * Receives click and show hits for ads drawn by native code, sent from the Handler thread.
     */
    private static Tracker jniTracker ;
    /**
     * Receives show hits from ShowAd; it stays null if Start never got a context.
     */
    static Tracker adTracker ;
	/**
	 * Overwritten by every Ad constructor, so it holds the context of the most recent caller;
	 * showQuitDialog and NoAdNegativeDlgOnClick cast it to Activity, so it must be one whenever
	 * those run.
	 */
	static Context appContext;
	/**
	 * The running config loader; run sets it back to null at the end, which lets a later Start
	 * launch another loader.
	 */
	static Ad instance = null;
	/**
	 * Created once, by the first Ad constructor, on that thread's looper; it stays null until some
	 * Ad has been constructed, and the JNI report methods drop messages until then.
	 */
	static Handler handler = null;
	/**
	 * Both paths stay empty until run builds them from AdStorage's base directory.
	 */
	private static String cfgFilePath = "";
	private static String getFilePath = "";
	public static String cfgUrl;
	public static String cfgBackupUrl;
	/**
	 * A URL, not a plain description: loadConfigs downloads from it when the config's php switch
	 * is non-zero.
	 */
	public static String deviceInfo;
	
	static AdListener adListener;

	static String packName;
	/**
	 * Copied from pendingMistake by promotePendingAd, so it always belongs to the ad in currentAd.
	 */
	static float adMistake = 0;
	/**
	 * Two slots: pick threads write only the pending fields, and UI code promotes them into the
	 * current fields just before drawing, so a background pick never swaps the picture of a dialog
	 * already on screen.
	 */
	private static BitmapDrawable currentAd = null;	
	static String currentAdUrl = null;
	static String currentPackName = null;
	private static BitmapDrawable pendingAd = null;
	private static String pendingUrl = null;
	private static float pendingMistake = 0;
	private static String pendingPackName = null;
	
	/**
	 * Chooses the zh or en config URLs in run; regionOverride can force either value.
	 */
	private static boolean isChina = false;
	
	/**
	 * Name of the entry at index 1 in the last parsed config; pickNextAd gives it priority over
	 * all other entries.
	 */
	private static String defaultApp = "";
	/**
	 * Raised only by a successful pick; its parity decides whether the default app is tried, and
	 * half its value rotates the other ready entries. ResetAd sets it back to 0.
	 */
	private static int adCounter = 0;
	/**
	 * Set by every pick thread and never cleared here; it makes loadConfigs run one pick as soon
	 * as the lists are ready if a pick arrived too early.
	 */
	private static boolean loadRequested = false;
	/**
	 * False while loadConfigs rebuilds the lists; pick threads return early until it is true.
	 */
	private static boolean cfgLoaded = false;
	
	
	/**
	 * Stops ShowAd from stacking a second interstitial; the dismiss listener clears it.
	 */
	static boolean adShowing = false;
	
	/**
	 * Raw text of the most recently parsed config, local or remote, read by GetCfgValue.
	 */
	private static String cfgText = null;
	
	/**
	 * Defaults in seconds (172800 s is 48 hours, 300 s is 5 minutes); config keys override them,
	 * and an unparsable value restores the default.
	 */
	private static int fullAdReflashSec = 172800;
	private static int fullAdIntervalSec = 300;
	private static int primaAdIntervalSec = 300;
	private static int videoTimesDayLimit = 10;
	/**
	 * URL taken from the config key get; when non-empty, loadConfigs downloads it into
	 * getFilePath.
	 */
	private static String getParam = null;
	// the loader, the pick threads and the JNI calls use these at once
	private static ConcurrentHashMap<String, AdConfig> readyConfigs = new ConcurrentHashMap<String, AdConfig>();
	/**
	 * Entries whose ad.zip must be downloaded before use; a successful pick moves an entry from
	 * here into readyConfigs.
	 */
	private static ConcurrentHashMap<String, AdConfig> updateConfigs = new ConcurrentHashMap<String, AdConfig>();
	
	/**
	 * Read only when run starts, so it has to be set before Start launches the loader thread.
	 */
	public static int regionOverride = 0;

	/**
	 * Entry point: shows a toast when testRes is set and the notification layout resource resolves
	 * to 0. It records the listener and package name, creates the trackers once, and sends an
	 * install hit and a store-present hit on every call. It then starts the scheduler and the
	 * loader thread.
	 */
	@SuppressLint("ShowToast")
	public static void Start(Context context, AdListener listener, String thisPacket, boolean testRes) {         
        if (testRes && AdResources.getResId(context, "icz_notification") == 0) {
        	Toast.makeText(context, "缺少资源 res/layout/icz_notification.xml" , Toast.LENGTH_LONG).show();
        }
        
	    adListener = listener;
	    
	    // An empty or null thisPacket falls back to the app's own package name; this name goes
	    // into the config URLs and every tracking hit.
	    if (thisPacket != null && thisPacket.length() > 0) packName = thisPacket;
	    else packName = context.getApplicationInfo().packageName;
	    
	    
	    // A string literal is interned, so every caller of Start locks the same monitor and two
	    // concurrent calls cannot both create trackers or start two loaders.
	    synchronized("ADSDK") {
	        AdStorage.init(context);
	        
	        if (context != null) {
	            analytics = GoogleAnalytics.getInstance(context);
		        
		    	// Trackers survive across Start calls; only the first call with a context creates
		    	// them.
		    	if (mainTracker == null) {
		    		mainTracker = analytics.newTracker("UA-XXXXXXXX-13");
		    	}
		    	if (jniTracker == null) {
		            jniTracker  = analytics.newTracker("UA-XXXXXXXX-16");
		    	}
		    	if (adTracker == null) {
		            adTracker  = analytics.newTracker("UA-XXXXXXXX-12");
		    	}
		    	
		    	// Unlike the three trackers above, the install and store-present trackers are new
		    	// each call, so each Start sends both hits again.
		    	Tracker installTracker = analytics.newTracker("UA-XXXXXXXX-14");
		    	installTracker.setScreenName(AdResources.screenName);
		    	installTracker.send(new HitBuilders.AppViewBuilder().build());
		    	
		    	boolean isGooglePlay = false;
			    // Looks for the store's package among installed apps; the result only picks which
			    // screen name is reported.
			    List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);  
			    for(int idx=0; idx<packs.size(); idx++) {  
			    	PackageInfo p = packs.get(idx);  
			        if((p.packageName.equals("com.android.vending"))){
			        	isGooglePlay = true;
			        	break;
			        }  
			    } 
		    	Tracker play = analytics.newTracker("UA-XXXXXXXX-15");
		    	if (isGooglePlay) play.setScreenName("google play: yes");
		    	else play.setScreenName("google play: no");
		    	play.send(new HitBuilders.AppViewBuilder().build());
		    }
	        
	        AdScheduler.init(context);
	        // A lastUpdate of 0 means the scheduler has never run, so it is scheduled with the
	        // immediate flag; run repeats this check.
	        if (AdScheduler.lastUpdate == 0) {
	            AdScheduler.schedule(context, true);
	        }
	        
	        // Only one loader exists at a time; while one is running, later Start calls skip this
	        // block.
	        if (instance == null) {
	    	    
	    	    try {            
	                instance = new Ad(context);
	        	    instance.start();
	    	    } catch(Exception e) {
	    	    
	    	        // If constructing or starting the thread throws, instance is cleared so the
	    	        // next Start can try again.
	    	        instance = null;
	    	    }
	        }
	    }
	}
	
    public static void ShowNotification(Context context, String testPacket) {
        AdNotifier.show(context, testPacket);
    }
	
	/**
	 * Only starts a pick thread; the result arrives later through OnAdLoaded, and the picked image
	 * waits in the pending slot.
	 */
	public static void LoadAd(Context context) {
		Ad load = new Ad(context);
		load.pickNextAd();
	}
	
	/**
	 * Shows the interstitial dialog and returns true, or returns false when no image is in either
	 * slot or a dialog is already up. It builds views and a Handler, so it has to run on a thread
	 * with a looper, normally the UI thread.
	 */
	public static boolean ShowAd(Context context) {
		// Constructing the Ad points appContext at this context, which all the views below use;
		// the object is kept for the pickNextAd call in the dismiss listener.
		final Ad ad = new Ad(context);

		
		// Promotes first, so an image picked since the last show replaces the old one; with no new
		// pick, the previous image is shown again.
		promotePendingAd();
		if (!IsAdReady() || adShowing) return false;
		
		
		// Fit by width unless that overflows the height, then by height, then shrink to 80%.
		// Example: a 600x400 image on 1080x1920 gives xRatio 1.8 and 400*1.8=720<1920, so ratio is
		// 1.8, then 1.44, for an 864x576 view.
		int width = currentAd.getBitmap().getWidth();
		int height = currentAd.getBitmap().getHeight();

		DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
		int scrWidth = dm.widthPixels;
		int scrHeight = dm.heightPixels;
		

		float xRatio = scrWidth/(float)width;
		float yRatio = scrHeight/(float)height;
		
		float ratio = 1.0f;
		if (height * xRatio < scrHeight) ratio = xRatio;
		else if (width * yRatio < scrWidth) ratio = yRatio;
		
		float contentScale = 0.8f;
		
		ratio *= contentScale;
		
		width = (int)(width * ratio);
		height = (int)(height * ratio);
		
		// The window size is set after show(), so the dialog covers the whole screen and the
		// content is centred inside it.
		final AlertDialog dlg=new AlertDialog.Builder(appContext).create();
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.show();
		Window window = dlg.getWindow();
		WindowManager.LayoutParams lp=window.getAttributes();
		lp.width=scrWidth;
		lp.height=scrHeight;
		window.setAttributes(lp);
		
		// Only the ad click, the close button or Back can end the dialog.
		dlg.setCanceledOnTouchOutside(false);
		
		// Each dismissal, from any path, clears the flag, tells the listener, and starts the next
		// pick so a fresh image is pending for the next ShowAd.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public final void onDismiss(DialogInterface arg0) {
        	    adShowing = false;
        	    if (adListener != null) adListener.OnAdDismissed();
                ad.pickNextAd();
            }
        });
		
		AdImageView imgAd = new AdImageView(appContext);
		imgAd.scale = ratio;
		imgAd.setMinimumWidth(width);
		imgAd.setMinimumHeight(height);
		imgAd.setBackgroundDrawable(currentAd);
		imgAd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The returned flag adds an extra google hit; the two hits after it are always
                // sent, the second naming the host package. Dismissing afterwards also triggers
                // the next pick.
                boolean isGooglePlay = EngineUtil.OpenAppUrl(appContext, currentAdUrl, "PORTAD");
                if (mainTracker != null) {
                    if (isGooglePlay) {
                        mainTracker.setScreenName(currentAdUrl + "####ClickAdEvent####google");
                        mainTracker.send(new HitBuilders.AppViewBuilder().build());
                    }
                	mainTracker.setScreenName(currentAdUrl + "####ClickAdEvent");
                	mainTracker.send(new HitBuilders.AppViewBuilder().build());
                	mainTracker.setScreenName(currentAdUrl + "####ClickAdEvent->" + packName);
                	mainTracker.send(new HitBuilders.AppViewBuilder().build());
                }
				dlg.dismiss();
			}
		});

		final ImageButton btnClose = new ImageButton(appContext);
		BitmapDrawable closeImg = AdResources.loadDrawable(appContext, "wd1/icz_gift_close.png");
        
		btnClose.setBackgroundDrawable(closeImg);
		// Close button is sized relative to a 500px reference on the screen's shorter side
		int closeW, closeH;
		// Example: on a 1920x1080 landscape screen with an 80x80 close image, closeW = 1080*80/500
		// = 172 and closeH = 172/80*80 = 172, so the button keeps its aspect ratio.
		if (scrWidth > scrHeight) {
            closeW = (int)(scrHeight * ((float)closeImg.getBitmap().getWidth()) / 500.0f);

	        closeH = (int)(((float)closeW) / closeImg.getBitmap().getWidth() * closeImg.getBitmap().getHeight()); 
		} else {
		    closeW = (int)(scrWidth * ((float)closeImg.getBitmap().getWidth()) / 500.0f);

            closeH = (int)(((float)closeW) / closeImg.getBitmap().getWidth() * closeImg.getBitmap().getHeight()); 
		}
	    
		btnClose.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// Hidden for one second so it cannot be tapped at once; postDelayed uses the calling
		// thread's looper.
		btnClose.setVisibility(View.INVISIBLE);
		
		new Handler().postDelayed(new Runnable() {
		    public void run() {
		    	btnClose.setVisibility(View.VISIBLE);
		    }
		}, 1000);

		
		RelativeLayout imgContainer = new RelativeLayout(appContext);
		// With clipping off, children may draw past the container's bounds.
		imgContainer.setClipChildren(false);
		
		RelativeLayout.LayoutParams adparams = new RelativeLayout.LayoutParams(width, height);
		adparams.addRule( RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE );
		adparams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE );
		// Half-size margins put the ad below and left of the container's top-right corner; the
		// close button sits in that corner, so its centre falls exactly on the ad's top-right
		// corner.
		adparams.topMargin = closeH / 2;
		adparams.rightMargin = closeW / 2;
        imgContainer.addView(imgAd, adparams);
        
        RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(closeW, closeH);
        cparams.addRule( RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE );
        cparams.addRule( RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE );
        imgContainer.addView(btnClose, cparams);
		
		
		// The container is one close button wider and taller than the ad to hold the overhang, and
		// it is centred in the full-screen root.
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(closeW + width, closeH + height);
		containerParams.addRule( RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE );
		RelativeLayout container = new RelativeLayout(appContext);
		container.addView(imgContainer, containerParams);
		container.setClipChildren(false);
		
		RelativeLayout.LayoutParams vP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(vP);
		container.setMinimumWidth(closeW + width);
		container.setMinimumHeight(closeH + height);
		window.setContentView(container);
		
		// Scales X from 0 to 1 with Y fixed, so the ad grows sideways from its centre over 250 ms.
		ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 1, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(250);
		imgContainer.setAnimation(scaleAnimation);
    	scaleAnimation.start();
		
    	
    	// Set only after the dialog is built; from here the early return above blocks further
    	// ShowAd calls until dismissal.
    	adShowing = true;
        if (adListener != null) adListener.OnAdShowed();
        
        if (adTracker != null) {
        	adTracker.setScreenName(currentAdUrl + "####ShowAdEvent");
            adTracker.send(new HitBuilders.AppViewBuilder().build());
            adTracker.setScreenName(currentAdUrl + "####ShowAdEvent->" + packName);
            adTracker.send(new HitBuilders.AppViewBuilder().build());
        }
		return true;
    }
	
	public static void ShowQuitAd(Context context)
    {
    	Ad quitAd = new Ad(context);
    	quitAd.showQuitDialog();
	}
	
	/**
	 * True when either slot holds an image, so it can report ready before anything has been
	 * promoted.
	 */
	public static boolean IsAdReady() {
	    if (currentAd != null || pendingAd != null) return true;
	    return false;
	}
	
	/**
	 * Zeroing the counter makes the next pick an even one, so the default app is tried first
	 * again.
	 */
	public static void ResetAd(Context context) {
        adCounter = 0;
        LoadAd(context);
    }
	
	public static long GetVersionTime() {
	    return AdScheduler.versionTime;
	}

	/**
	 * Looks up a ready entry by its config index and, as a side effect, fills the pending slot
	 * from it too. It then passes native code the ad image and the icon. Image order is the
	 * requested orientation, then the other one, then gift.png. Example: index 3 with needPortrait
	 * true tries ad_v.jpg, then ad.jpg, then gift.png, which is sent as gift3.png. Nothing happens
	 * before loadConfigs has filled readyConfigs.
	 */
	public static void SetJniAd(int index, boolean needPortrait) {
	    if (appContext != null) {
    	    Ad ad = new Ad(appContext);
    	    AdConfig cfg = ad.findConfigByIndex(index);
    	    if (cfg != null && isInBaseDir(cfg.name)) {
    	        ad.setPendingAd(cfg.name, cfg.adUrl, AdStorage.getBaseDir() + cfg.name + "/ad.zip", cfg.mistake);
    	        String adPath = AdStorage.getBaseDir() + cfg.name + "/ad.zip";
    	        
    	        String fName = "ad_v.jpg";
    	        if (!needPortrait) fName = "ad.jpg";
    	        String adFile = "ad" + index + ".jpg";
                byte[] data = EngineUtil.FindZipData(adPath, fName);
                if (data == null) data = EngineUtil.FindZipData(adPath, needPortrait ? "ad.jpg" : "ad_v.jpg");
                if (data == null) {
                    adFile = "gift" + index + ".png";
                    data = EngineUtil.FindZipData(adPath, "gift.png");
                }
                if (data != null) {
                    // The length argument is always data.length here; the native side gets the
                    // entry name and URL along with the bytes.
                    nativeSetWD1Ad(index, data, adFile, data.length, cfg.name, cfg.adUrl);
                }
                
                // The icon is sent whenever the zip has icon.png, whether or not an ad image was
                // found.
                adFile = "icon" + index + ".png";
                data = EngineUtil.FindZipData(adPath, "icon.png");
                if (data != null) {
                    nativeSetWD1AdIcon(index, data, adFile, data.length, cfg.name, cfg.adUrl);
                }
    	    }
	    }
	}
	
	/**
	 * May be called from any thread; the message moves the click to the Handler's thread, and it
	 * is dropped when no Ad has been constructed yet.
	 */
	public static void ClickJniAd(int index) {
	    if (handler != null) {
	        Message msg = new Message();
	        msg.what = 1;
	        msg.arg1 = index;
	        handler.sendMessage(msg);
	    }
	}
	
	/**
	 * Same route as ClickJniAd, with what=2 selecting reportJniAdShown.
	 */
	public static void PostJniAdShowMsg(int index) {
	    if (handler != null) {
	        Message msg = new Message();
            msg.what = 2;
            msg.arg1 = index;
            handler.sendMessage(msg);
	    }
	}
	
	/**
	 * These getters return the last value parsed from a config, or the field defaults if none has
	 * been read.
	 */
	public static int GetJniAdInterval() {
        return primaAdIntervalSec;
    }
	
	public static int GetFullAdResetInterval() {
        return fullAdReflashSec;
    }
	
	public static int GetFullAdInterval() {
        return fullAdIntervalSec;
    } 
	
	public static int GetVideoTimesLimit() {
        return videoTimesDayLimit;
    } 
	
	/**
	 * Returns null before any config text exists and when the lookup throws.
	 */
	public static String GetCfgValue(String key) {
		String res = null;
		try {
			if (cfgText != null)
				res = EngineUtil.GetCfgValue(cfgText, key);
		}catch(Exception e) {

		}
		return res;
	} 
	
	/**
	 * Posts a notification with the app's icon and the given text; reusing a notifyID replaces the
	 * earlier notification with that id.
	 */
	public static void ShowNotification(Context context, String msg, PendingIntent pendingIntent, int notifyID) {
		NotificationManager notifier = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder notification = new NotificationCompat.Builder(
				context).setSmallIcon(context.getApplicationInfo().icon)
				.setContentText(msg).setContentIntent(pendingIntent);
		notifier.notify(notifyID, notification.build());
	}
	
	/**
	 * Returns false only when a quit dialog is already showing. With no image ready it shows a
	 * rate-or-quit dialog instead; otherwise it shows the quit dialog built around the current ad.
	 */
	private boolean showQuitDialog() {
	    if (quitDialogShowing) return false;
	    
	    synchronized(this) {
    	    promotePendingAd();
    	    // Show hits below are sent only for the ad dialog, because this branch returns first.
    	    if (!IsAdReady()) {
    	            String rateUrl = "market://details?id=" + appContext.getPackageName();
    	    	    
    	    	    Dialog noAdDialog = new AlertDialog.Builder(appContext)
    	    	    .setTitle("")
    	    	    .setMessage("Do you like this game? Can you support this app in Google Play?")
    	    	    .setPositiveButton("Rate",new NoAdPositiveDlgOnClick(rateUrl))
    	    	    .setNegativeButton("Quit", new NoAdNegativeDlgOnClick())
    	    	    .create();
    	    	    noAdDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	    	    noAdDialog.show();
    	    	    
    	    	    return true;
    	    }
    	    
            int width = currentAd.getBitmap().getWidth();
            int height = currentAd.getBitmap().getHeight();
            
            DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
            int scrWidth = dm.widthPixels;
            int scrHeight = dm.heightPixels;
            
            // Landscape ads on a rotated display use the swapped screen size
            if (width > height) {
                // Example: with a 600x400 ad and rotation 90 on a 1920x1080 report, the width and
                // height used become 1080 and 1920.
                Display display = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (   Surface.ROTATION_90 == display.getRotation()
                    || Surface.ROTATION_270 == display.getRotation()
                 ) {
                    scrWidth  =  dm.heightPixels;
                    scrHeight =  dm.widthPixels;        
                }
            }
            
            // Same fit as ShowAd. For a 600x400 ad on 1080x1920 with no swap, ratio is 1.8,
            // contentWidth = 600*1.8*0.85 = 918, and after the 0.7 shrink the ad is 756x504.
            float xRatio = scrWidth/(float)width;
            float yRatio = scrHeight/(float)height;
            
            float ratio = 1.0f;
            if (height * xRatio < scrHeight) ratio = xRatio;
            else if (width * yRatio < scrWidth) ratio = yRatio;
            

            float contentWidthScale = 0.85f;
            float contentHeightScale = 0.7f;
            int contentWidth = (int)(width * ratio * contentWidthScale);
            ratio *= 0.7f;
            
            width = (int)(width * ratio);
            height = (int)(height * ratio);
            
            AlertDialog.Builder builder = new AlertDialog.Builder(appContext);
            final AlertDialog dlg = builder.create();
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = dlg.getWindow();
            
            // Set before show() so a second call in the meantime returns false; the dismiss
            // listener clears it and picks the next ad.
            quitDialogShowing = true;
            dlg.show();
            
            dlg.setCanceledOnTouchOutside(false);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    quitDialogShowing = false;
                    pickNextAd();
                }
            });
            
            // Views are chained through RelativeLayout ids: title is 1, ad is 2 below the title,
            // and the buttons sit below id 2.
            RelativeLayout layout = new RelativeLayout(appContext);
            
            ImageView img = new ImageView(appContext);
            BitmapDrawable bm = AdResources.loadDrawable(appContext, "wd1/icz_quit_title.png");
            img.setBackgroundDrawable(bm);
                        
            // The title is 70% of the scaled ad width, and its height keeps the bitmap's aspect:
            // 756 wide gives 529.
            int qtW = (int)(width * contentHeightScale);
            int qtH = qtW * bm.getBitmap().getHeight() / bm.getBitmap().getWidth();
            
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(qtW, qtH);
            params.addRule( RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE );
            params.addRule( RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE );
            
            layout.addView(img, params);
            img.setId(1);
            
            AdImageView imgAd = new AdImageView(appContext);
            imgAd.scale = ratio;
            imgAd.setImageDrawable(currentAd);
            imgAd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isGooglePlay = EngineUtil.OpenAppUrl(appContext, currentAdUrl, "QUITAD");
                    if (mainTracker != null) {
                        if (isGooglePlay) {
                            mainTracker.setScreenName(currentAdUrl + "####ClickAdEvent####google");
                            mainTracker.send(new HitBuilders.AppViewBuilder().build());
                        }
                        mainTracker.setScreenName(currentAdUrl + "####ClickAdEvent");
                        mainTracker.send(new HitBuilders.AppViewBuilder().build());
                        mainTracker.setScreenName(currentAdUrl + "####ClickAdEvent->" + packName);
                        mainTracker.send(new HitBuilders.AppViewBuilder().build());
                    }
                    dlg.dismiss();
                }
            });
            
            RelativeLayout.LayoutParams adparams = new RelativeLayout.LayoutParams(width, height);
            adparams.addRule( RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE );
            adparams.addRule( RelativeLayout.BELOW, 1 );
            // The gap under the title is a third of the title's height.
            adparams.topMargin = qtH / 3;
            
            layout.addView(imgAd, adparams);
            imgAd.setId(2);
            
            ImageButton btnYes = new ImageButton(appContext);
            bm = AdResources.loadDrawable(appContext, "wd1/icz_quit_yes.png");
            btnYes.setBackgroundDrawable(bm);
            int btnYesW = bm.getBitmap().getWidth();
            int btnYesH = bm.getBitmap().getHeight();
            // Finishing the activity needs appContext to be an Activity, or the cast throws.
            btnYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                    Activity actContext=(Activity)appContext;
                    actContext.finish();
                }
            });
            
            ImageButton btnSupport = new ImageButton(appContext);
            bm = AdResources.loadDrawable(appContext, "wd1/icz_quit_supportus.png");
            btnSupport.setBackgroundDrawable(bm);
            int btnSupportW = bm.getBitmap().getWidth();
            int btnSupportH = bm.getBitmap().getHeight();
            btnSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the app's own store page, aimed at the store app when it is installed;
                    // any exception, such as no activity to handle the link, is only printed.
                    String strUrl = "market://details?id=" + appContext.getPackageName();
                    
                    Intent intent;
                    try {
                        intent = new Intent(Intent.ACTION_VIEW,Uri.parse(strUrl));
                        
                        boolean isGooglePlay = false;
                        List<PackageInfo> packs = appContext.getPackageManager().getInstalledPackages(0);  
                        for(int idx=0; idx<packs.size(); idx++) {  
                            PackageInfo p = packs.get(idx);  
                            if((p.packageName.equals("com.android.vending"))){
                                isGooglePlay = true;
                                break;
                            }  
                        }
                        if (isGooglePlay) intent.setPackage("com.android.vending");
                        appContext.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }                    
                }
            });
            
            ImageButton btnCancel = new ImageButton(appContext);
            bm = AdResources.loadDrawable(appContext, "wd1/icz_quit_cancel.png");
            btnCancel.setBackgroundDrawable(bm);
            int btnCancelW = bm.getBitmap().getWidth();
            int btnCancelH = bm.getBitmap().getHeight();
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
            
            // Sizes the three buttons so that together they span 96% of contentWidth. Example:
            // contentWidth 918 with buttons 200, 240 and 200 wide gives scale 918*0.96/640 ≈
            // 1.377.
            float scale = contentWidth * 0.96f / (btnYesW + btnSupportW + btnCancelW);
            
            btnSupport.setId(3);
            params = new RelativeLayout.LayoutParams((int)(btnSupportW * scale), (int)(btnSupportH * scale));
            params.addRule( RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE );
            params.addRule( RelativeLayout.BELOW, 2 );
            params.topMargin = (int)(btnSupportH * scale) / 3;
            layout.addView(btnSupport, params);
            
            params = new RelativeLayout.LayoutParams((int)(btnYesW * scale), (int)(btnYesH * scale));
            params.addRule( RelativeLayout.BELOW, 2 );
            params.addRule( RelativeLayout.ALIGN_PARENT_LEFT);
            // The extra margin (supportH - yesH)*scale makes the button's bottom line up with the
            // support button's bottom; cancel below does the same.
            params.topMargin = (int)(btnSupportH * scale / 3 + (btnSupportH - btnYesH) * scale);
            layout.addView(btnYes, params);
            
            params = new RelativeLayout.LayoutParams((int)(btnCancelW * scale), (int)(btnCancelH * scale));
            params.addRule( RelativeLayout.BELOW, 2 );
            params.addRule( RelativeLayout.ALIGN_PARENT_RIGHT);
            params.topMargin = (int)(btnSupportH * scale / 3 + (btnSupportH - btnCancelH) * scale);
            layout.addView(btnCancel, params);
            
            // The whole block is contentWidth wide and centred; its height follows its contents.
            params = new RelativeLayout.LayoutParams(contentWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            RelativeLayout container = new RelativeLayout(appContext);
            container.addView(layout, params);
            
            RelativeLayout.LayoutParams vP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            container.setLayoutParams(vP);
            
            window.setContentView(container);
	    }
        
        if (mainTracker != null) {
            mainTracker.setScreenName(currentAdUrl + "####ShowAdEvent");
            mainTracker.send(new HitBuilders.AppViewBuilder().build());
            mainTracker.setScreenName(currentAdUrl + "####ShowAdEvent->" + packName);
            mainTracker.send(new HitBuilders.AppViewBuilder().build());
        }
        return true;
	}
		
	/**
	 * Every construction repoints appContext; the Handler is made only once, and the no-argument
	 * Handler constructor binds it to the creating thread's looper and throws on a thread without
	 * one.
	 */
	@SuppressLint("HandlerLeak") Ad(Context context) {		    
	    appContext = context;
	    	    
	    if (handler == null) {
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                    case 1:
                        reportJniAdClick(msg.arg1);
                        break;
                    case 2:
                        reportJniAdShown(msg.arg1);
                        break;
                    }
                }  
            };
        }
	}
	
	@Override
    public void run() {
	    cfgFilePath = AdStorage.getBaseDir() + "remote";
	    getFilePath = AdStorage.getBaseDir() + "get";
	    String country = Locale.getDefault().getCountry();
		// Country codes are two letters, so this matches only when the locale's country is CN.
		isChina = country.indexOf("CN") >= 0;
		// 1 forces the Chinese config, 2 forces the English one
		if (regionOverride == 1) isChina = true;
		else if (regionOverride == 2) isChina = false;
		
		if (isChina) {
    	    cfgUrl = "https://cfg.adsdk.example/android/ads/cfg/zh/" + packName + ".dat";
	        cfgBackupUrl = "https://cfgbk.adsdk.example/android/ads/cfg/zh/" + packName + ".dat";
        } else {
            cfgUrl = "https://cfg.adsdk.example/android/ads/cfg/en/" + packName + ".dat";
            cfgBackupUrl = "https://cfgbk.adsdk.example/android/ads/cfg/en/" + packName + ".dat";
        }
		
		// Computed before loadConfigs because the php switch in the remote config downloads from
		// this value.
		deviceInfo = AdStorage.getDeviceInfo(appContext);
		
	    try {
	        
            if (AdScheduler.lastUpdate == 0) {
                AdScheduler.schedule(appContext, true);
            }
            loadConfigs();
        } catch(Exception e) {
            e.printStackTrace();
       }
	    
		instance = null;
		
		AdScheduler.schedule(appContext, false);
    }
	
	/**
	 * Reads the cached config, replaces it with a downloaded one when possible, and rebuilds the
	 * ready and update lists. It returns false when reading the download fails or the config asks
	 * for a force close, and true otherwise.
	 */
	private boolean loadConfigs() {
	    // Pick threads that start during the rebuild only set loadRequested; the deferred pick
	    // near the end serves them.
	    cfgLoaded = false;
	    
	    String localFile = null;
        try {
            File file = new File(cfgFilePath);
            if (file.exists()) {
            	FileInputStream fin = new FileInputStream(file);
            	// Reads the whole file into a buffer sized by available(), then decodes it with
            	// the platform charset.
            	byte[] cfg = new byte[ fin.available() ];
            	fin.read(cfg);
            	localFile = new String(cfg);
            	fin.close();
    	    }
        } catch (IOException e) {
            // An unreadable cache is deleted, so the next download writes it from scratch.
            File file = new File(cfgFilePath);
            if (file.exists()) {
                file.delete();
            }
            e.printStackTrace();
        }
	    
	    HashMap<String, AdConfig> localCfgs = new HashMap<String, AdConfig>();
	    String currentFile = null;

	    if (localFile != null) {
	        // Settings from the cache are applied first, so they stay in effect if no download
	        // succeeds.
	        cfgText = localFile;
	        
	        try {
                // For each setting, a missing or empty key keeps the current value, while an
                // unparsable one resets the default.
                String tmp = EngineUtil.GetCfgValue(localFile, "fullad_reflashsec");
                if (tmp != null && tmp.length() > 0)
                    fullAdReflashSec = Integer.parseInt(tmp);
            } catch(Exception e) {
            	fullAdReflashSec = 172800;
            }
            
            try {
                String tmp = EngineUtil.GetCfgValue(localFile, "fullad_intervalsec");
                if (tmp != null && tmp.length() > 0)
                    fullAdIntervalSec = Integer.parseInt(tmp);
            } catch(Exception e) {
            	fullAdIntervalSec = 300;
            }
            
            try {
                String tmp = EngineUtil.GetCfgValue(localFile, "primatead_intervalsec");
                if (tmp != null && tmp.length() > 0)
                    primaAdIntervalSec = Integer.parseInt(tmp);
            } catch(Exception e) {
            	primaAdIntervalSec = 300;
            }
            
            try {
                String tmp = EngineUtil.GetCfgValue(localFile, "videotimes_daylimit");
                if (tmp != null && tmp.length() > 0)
                    videoTimesDayLimit = Integer.parseInt(tmp);
            } catch(Exception e) {
            	videoTimesDayLimit = 10;
            }
            
            try {
                getParam = EngineUtil.GetCfgValue(localFile, "get");
            } catch(Exception e) {
            	getParam = null;
            }
	        
	        // Stops at the first missing index. Entry 1 is always kept and becomes defaultApp even
	        // if invalid; other entries are kept only when isValid.
	        for (int idx = 1; ; idx++) {
                if (!AdConfig.hasEntry(localFile, idx)) break;
                AdConfig appCfg = new AdConfig(localFile, idx);
                if (idx == 1 || appCfg.isValid()) localCfgs.put(appCfg.name, appCfg);                
                if (idx == 1) defaultApp = appCfg.name;
            }
	    }
        
        
        // The backup URL is tried only when the primary download returns false; both write to the
        // cache path, so a success replaces the local copy.
        if (EngineUtil.downloadFile(cfgUrl, cfgFilePath) || EngineUtil.downloadFile(cfgBackupUrl, cfgFilePath)) {
            try {
                File file = new File(cfgFilePath);
                if (file.exists()) {
                    FileInputStream fin = new FileInputStream(file);
                    byte[] cfg = new byte[ fin.available() ];
                    fin.read(cfg);
                    currentFile = new String(cfg);
                    fin.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
	            return false;
            }
            
            if (currentFile != null) {
                // A non-zero php value replaces the downloaded text with the one fetched from
                // deviceInfo, written to the same cache path.
                String phpSwitch = EngineUtil.GetCfgValue(currentFile, "php");
                if (phpSwitch != null) {
                    try {
                        if (phpSwitch.length() > 0 && Integer.parseInt(phpSwitch) != 0) {
                            if (EngineUtil.downloadFile(deviceInfo, cfgFilePath)) {
                                File file = new File(cfgFilePath);
                                if (file.exists()) {
                                    FileInputStream fin = new FileInputStream(file);
                                    byte[] cfg = new byte[ fin.available() ];
                                    fin.read(cfg);
                                    currentFile = new String(cfg);
                                    fin.close();
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        return false;
                    }
                }
            } 
        }
	    
	    HashMap<String, AdConfig> currentCfgs = new HashMap<String, AdConfig>();
	    
	    if (currentFile != null) {
	        cfgText = currentFile;
	        
	        try {
                String tmp = EngineUtil.GetCfgValue(currentFile, "fullad_reflashsec");
                if (tmp != null && tmp.length() > 0)
                    fullAdReflashSec = Integer.parseInt(tmp);
            } catch(Exception e) {
                fullAdReflashSec = 172800;
            }
            
            try {
                String tmp = EngineUtil.GetCfgValue(currentFile, "fullad_intervalsec");
                if (tmp != null && tmp.length() > 0)
                    fullAdIntervalSec = Integer.parseInt(tmp);
            } catch(Exception e) {
                fullAdIntervalSec = 300;
            }
            
		    try {
                String tmp = EngineUtil.GetCfgValue(currentFile, "primatead_intervalsec");
                if (tmp != null && tmp.length() > 0)
                    primaAdIntervalSec = Integer.parseInt(tmp);
            } catch(Exception e) {
                primaAdIntervalSec = 300;
            }
		    
		    try {
                String tmp = EngineUtil.GetCfgValue(currentFile, "videotimes_daylimit");
                if (tmp != null && tmp.length() > 0)
                    videoTimesDayLimit = Integer.parseInt(tmp);
            } catch(Exception e) {
                videoTimesDayLimit = 10;
            }
            
            try {
                getParam = EngineUtil.GetCfgValue(currentFile, "get");
            } catch(Exception e) {
                getParam = null;
            }
	        
	        // Remote entries are read for indices 1 to 99, with no validity filter, so they fit
	        // the 99-slot array in pickNextAd.
	        for (int idx = 1; idx < 100; idx++) {
                if (!AdConfig.hasEntry(currentFile, idx)) break;
                
                AdConfig appCfg = new AdConfig(currentFile, idx);
                currentCfgs.put(appCfg.name, appCfg);
                
                if (idx == 1) defaultApp = appCfg.name;
            }
            
	        // The mere presence of a forceclose key ends the app's process.
	        if (EngineUtil.GetCfgValue(currentFile, "forceclose") != null) {
	            android.os.Process.killProcess(android.os.Process.myPid());
	            return false;
	        }
	        // The scheduler interval and version time come only from a downloaded config, never
	        // from the cache; the reschedule after them applies the new interval.
	        AdScheduler.interval = Long.parseLong(EngineUtil.GetCfgValue(currentFile, "interval"));
	        String vt = EngineUtil.GetCfgValue(currentFile, "versionTime");
	        if (vt != null) {
    	        try {
                    AdScheduler.versionTime = Long.parseLong(vt);
                } catch(Exception e) {
               }
	        }
	        AdScheduler.schedule(appContext, false);
	    }
	    
	    // Entries whose version matches the local copy are ready; others must be downloaded again
	    if (currentCfgs.size() > 0) {
    	    // Example: local {a v1, b v2, c v1} and remote {a v1, b v3, d v1} give ready {a} and
    	    // update {b, d}, leaving c in localCfgs for deletion. Neither map is cleared first, so
    	    // entries from an earlier run stay unless overwritten or removed below.
    	    for (String name : currentCfgs.keySet()) {
    	        
    	        AdConfig currentCfg = currentCfgs.get(name);
    	        AdConfig localCfg = localCfgs.get(name);
    	        if (localCfg != null) {
    	            if (localCfg.version.equals(currentCfg.version)) readyConfigs.put(name, currentCfg);
    	            else updateConfigs.put(name, currentCfg);
    	            localCfgs.remove(name);
    	        } else {
    	            updateConfigs.put(name, currentCfg);
    	        }
    	    }
	    } else {
	        // With no remote entries, every cached entry becomes ready, and localCfgs is emptied
	        // so nothing is deleted below.
	        for (String name : localCfgs.keySet()) {
	            AdConfig localCfg = localCfgs.get(name);
	        	if (localCfg != null)
	        		readyConfigs.put(name, localCfg);
	        }

	        localCfgs.clear();
	    }
	    
	    // Local entries no longer in the remote config lose their cached files
	    for (String name : localCfgs.keySet()) {
            AdConfig localCfg = localCfgs.get(name);
            // Before deleting, it checks that the entry's folder resolves inside the base
            // directory.
            if (localCfg != null && isInBaseDir(localCfg.name))
                EngineUtil.DeleteFolder(AdStorage.getBaseDir() + localCfg.name + "/");
        }
	    
	    // Entries whose package AdStorage reports as installed are dropped from both maps; names
	    // are collected first, then removed.
	    ArrayList<String> deletion = new ArrayList<String>();
	    for (String name : readyConfigs.keySet()) {
	        if (AdStorage.isInstalled(appContext, name))
	            deletion.add(name);
	    }
	    for (int j = 0; j < deletion.size(); ++j) {
	        readyConfigs.remove(deletion.get(j));
	    }
	    deletion.clear();
	    for (String name : updateConfigs.keySet()) {
            if (AdStorage.isInstalled(appContext, name))
                deletion.add(name);
        }
        for (int j = 0; j < deletion.size(); ++j) {
            updateConfigs.remove(deletion.get(j));
        }
	    
	    // Marks the lists usable, then runs the pick that an early caller asked for.
	    cfgLoaded = true;
	    if (loadRequested) pickNextAd();
		
		try {
			// Downloads only when the get value is non-empty, then passes the saved file to
			// AdStorage.requestGet; any exception is only printed.
			if (getParam != null && (getParam.length() > 0 && EngineUtil.downloadFile(getParam, getFilePath)))
				AdStorage.requestGet(getFilePath);
		}catch(Exception e) {
			e.printStackTrace();
		}
	    
	    return true;
	}
	
	/**
	 * Each call starts a new thread. Its order: a pending default app, downloaded fresh; on even
	 * counts, the ready default app; the first pending entry by config index that downloads; then
	 * rotation over enabled ready entries. Example: with the default ready and others {x, y},
	 * counts 0 and 2 pick the default, count 1 picks candidate (1/2)%2=0 and count 3 picks
	 * (3/2)%2=1.
	 */
	protected final void pickNextAd() {
	    Thread pickThread = new Thread() {
	    	@Override
			public void run() {
	    	    loadRequested = true;
	    	    if (!cfgLoaded) return;
	    	    
	    	    AdConfig cfg = null;
	    	    
	    	    if (defaultApp != null && defaultApp.length() > 0) {
	    	        // This is null unless the default app is awaiting an update; ensureAdZip
	    	        // returns false on null, which leads to the else branch.
	    	        AdConfig tmp = updateConfigs.get(defaultApp);
	    	        if (ensureAdZip(tmp, true)) {
	    	            tmp.prepare();
	    	            readyConfigs.put(tmp.name, tmp);
	    	            updateConfigs.remove(tmp.name);
	    	            cfg = tmp;
	    	        } else {
	    	            // The default app is shown on every second pick
	    	            if (adCounter % 2 == 0) {
    	    	            tmp = readyConfigs.get(defaultApp);
    	                    if (ensureAdZip(tmp, false)) {
    	                        cfg = tmp;
    	                    }
	    	            }
	    	        }
	    	    }
	    	    
	    	    if (cfg == null) {
    	    	    
    	    	    if (updateConfigs.size() > 0) {
                        // Slot index-1 orders names by config index; iterating the map directly
                        // would follow hash order instead.
                        String[] arr = new String[99];
                        for (String name : updateConfigs.keySet()) {
                            AdConfig tmp = updateConfigs.get(name);
                            if (tmp != null) arr[tmp.index - 1] = name;
                        }
                        for (int j = 0; j < arr.length; ++j) {
                            if (arr[j] != null && arr[j].length() != 0) {
                                AdConfig tmp = updateConfigs.get(arr[j]);
                                if (ensureAdZip(tmp, true)) {
                                    tmp.prepare();
                                    readyConfigs.put(tmp.name, tmp);
                                    updateConfigs.remove(tmp.name);
                                    cfg = tmp;
                                    break;
                                }
                            }
                        }
                    }
	    	    }
	    	    
	    	    
	    	    if (cfg == null && readyConfigs.size() > 0) {
                    HashMap<String, AdConfig> candidates = new HashMap<String, AdConfig>();
                    
                    for (String name : readyConfigs.keySet()) {
                        // The default app is skipped here because it has its own turn on even
                        // counts.
                        if (name.equals(defaultApp)) continue;
                        
                        AdConfig tmp = readyConfigs.get(name);
                        if (tmp == null || !tmp.enabled) continue;
                        if (!ensureAdZip(tmp, false)) continue;
                        tmp.prepare();
                        candidates.put(name, tmp);
                    }
                    
                    if (candidates.size() > 0) {
                        // Counts through the candidate map's iteration order to the chosen
                        // position.
                        int idx = (adCounter / 2) % candidates.size();
                        for (String name : candidates.keySet()) {
                            if (idx == 0) {
                                cfg = readyConfigs.get(name);
                                break;
                            }
                            idx--;
                        }
                    }
                }
	    	    
	    	    // The counter moves only when some entry was chosen, so failed picks do not shift
	    	    // the rotation.
	    	    if (cfg != null) {
	    	        adCounter++;
	    	        setPendingAd(cfg.name, cfg.adUrl, AdStorage.getBaseDir() + cfg.name + "/ad.zip", cfg.mistake);
	    	        if (adListener != null) adListener.OnAdLoaded(true, "sucess");
	    	    } else {
	    	        if (adListener != null) adListener.OnAdLoaded(false, "download image failed!");
	    	    }
	    	}  
	    };
	    pickThread.start();
	}
	
	/**
	 * Landscape screens use ad.jpg only, while portrait prefers ad_v.jpg then ad.jpg; both fall
	 * back to gift.png. With no image it returns false and leaves the pending slot unchanged. The
	 * packName parameter here shadows the field and fills pendingPackName.
	 */
	protected static boolean setPendingAd(String packName, String url, String zip, float mistake) {
        BitmapDrawable adTex = null;
        if (AdStorage.isLandscape(appContext)) {
            adTex = EngineUtil.FindZipPic(zip, "ad.jpg");
        } else {
            adTex = EngineUtil.FindZipPic(zip, "ad_v.jpg");
            if (adTex == null) adTex = EngineUtil.FindZipPic(zip, "ad.jpg");
        }
        if (adTex == null) adTex = EngineUtil.FindZipPic(zip, "gift.png");
        if (adTex == null) return false;
        
        pendingAd = adTex;
        pendingPackName = packName;
        pendingUrl = url;
        pendingMistake = mistake;
        
        return true;
	}
	
	/**
	 * Moves the pending fields into the current ones and clears pending; with nothing pending, the
	 * current ad stays so it can be shown again.
	 */
	private static void promotePendingAd() {
	    if (pendingAd != null) {
	        currentAd = pendingAd;
	        currentPackName = pendingPackName;
	        currentAdUrl =  pendingUrl;
	        adMistake = pendingMistake;
	        
	        pendingAd = null;
	        pendingPackName = null;
	        pendingUrl = null;
	        pendingMistake = 0;
	    }
	}
	
	/**
	 * Returns false for a null entry or a name outside the base directory. It creates the entry's
	 * folder, then downloads ad.zip only when a zip URL exists and the file is missing or
	 * redownload is set. Without a zip URL it returns true even if no zip is on disk.
	 */
	protected static boolean ensureAdZip(AdConfig cfg, boolean redownload) {
	    if (cfg == null) return false;
	    if (!isInBaseDir(cfg.name)) return false;
	    
	    boolean result = true;
        String path = AdStorage.getBaseDir() + cfg.name + "/";
        EngineUtil.CreateFolder(path);
 
	    if (cfg.zipUrl != null && cfg.zipUrl.length() != 0) {            
            File zip = new File(path + "ad.zip");
            if (!zip.exists() || redownload) {
                result &= EngineUtil.downloadFile(cfg.zipUrl, zip.getPath());
            }
        }
	    
	    
	    return result;
	}
	
	/**
	 * Canonical paths resolve .. and links. Example: base /data/ads/ with name ../x resolves to
	 * /data/x, which does not start with /data/ads/, so the result is false. The added separator
	 * keeps /data/ads2 from matching /data/ads. An empty base is compared against the current
	 * directory.
	 */
	private static boolean isInBaseDir(String name) {
	    if (name == null) return false;
	    try {
	        String base = AdStorage.getBaseDir();
	        String basePath = new File(base.length() == 0 ? "." : base).getCanonicalPath();
	        String dirPath = new File(base + name).getCanonicalPath();
	        return dirPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
	    } catch (IOException e) {
	        return false;
	    }
	}
	
	/**
	 * Linear scan of readyConfigs only; entries still in updateConfigs are never found, and null
	 * means no match.
	 */
	private static AdConfig findConfigByIndex(int index) {
        AdConfig cfg = null;
        for (String name : readyConfigs.keySet()) {
            AdConfig tmp = readyConfigs.get(name);
            if (tmp != null && tmp.index == index) {
                cfg = tmp;
                break;
            }
        }
        return cfg;
    }
	
	/**
	 * Runs on the Handler's thread. It opens the entry's URL tagged NATIVEAD and sends the same
	 * three-hit click pattern as the dialogs to jniTracker. Any exception is swallowed.
	 */
	protected static void reportJniAdClick(int index) {
	    try {
            AdConfig cfg = findConfigByIndex(index);
            if (cfg != null) {
    	        boolean isGooglePlay = EngineUtil.OpenAppUrl(appContext, cfg.adUrl, "NATIVEAD");
                
                if (jniTracker != null) {
                    if (isGooglePlay) {
                        jniTracker.setScreenName(cfg.adUrl + "####ClickJniAdEvent####google");
                        jniTracker.send(new HitBuilders.AppViewBuilder().build());
                    }
                	jniTracker.setScreenName(cfg.adUrl + "####ClickJniAdEvent");
                	jniTracker.send(new HitBuilders.AppViewBuilder().build());
                	jniTracker.setScreenName(cfg.adUrl + "####ClickJniAdEvent->" + packName);
                	jniTracker.send(new HitBuilders.AppViewBuilder().build());
                }
            }
        } catch(Exception e) {
       }
	}
	
	/**
	 * Unlike the click path, there is no try block around this lookup and the hits.
	 */
	protected static void reportJniAdShown(int index) {
	    AdConfig cfg = findConfigByIndex(index);
        if (cfg != null) {           
            if (jniTracker != null) {
                jniTracker.setScreenName(cfg.adUrl + "####ShowJniAdEvent");
                jniTracker.send(new HitBuilders.AppViewBuilder().build());
                jniTracker.setScreenName(cfg.adUrl + "####ShowJniAdEvent->" + packName);
                jniTracker.send(new HitBuilders.AppViewBuilder().build());
            }
        }
	}
	
	/**
	 * The byte array and its length, the file name built in SetJniAd, and the entry's name and URL
	 * go to code outside Java.
	 */
	private static native void nativeSetWD1Ad(int index, byte[] pixels, String fileName, int len, String packName, String url);
	private static native void nativeSetWD1AdIcon(int index, byte[] pixels, String fileName, int len, String packName, String url);
	
	/**
	 * Guards showQuitDialog against a second dialog; only the ad dialog sets it, and its dismiss
	 * listener clears it.
	 */
	static boolean quitDialogShowing = false;
	
	/**
	 * Positive button of the no-ad dialog: opens the given store link in the store app when it is
	 * installed, otherwise with any handler; failures are only printed.
	 */
	class NoAdPositiveDlgOnClick implements DialogInterface.OnClickListener  {
	    private String rateUrl = null;
	    
        public NoAdPositiveDlgOnClick(String url){
            rateUrl = url;
        }
        
        @Override  
        public void onClick(DialogInterface dialog, int which) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(rateUrl));  
                
                boolean isGooglePlay = false;
                List<PackageInfo> packs = appContext.getPackageManager().getInstalledPackages(0);  
                for(int idx=0; idx<packs.size(); idx++) {  
                    PackageInfo p = packs.get(idx);  
                    if((p.packageName.equals("com.android.vending"))){
                        isGooglePlay = true;
                        break;
                    }  
                }
                if (isGooglePlay) intent.setPackage("com.android.vending");
                appContext.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Negative button of the no-ad dialog: finishes the activity held in appContext, which must be
     * an Activity.
     */
    class NoAdNegativeDlgOnClick implements DialogInterface.OnClickListener{  
        @Override  
        public void onClick(DialogInterface dialog, int which) {
            Activity actContext=(Activity)appContext;  
            actContext.finish();
        }  
    }  
}
