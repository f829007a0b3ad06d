/*
 * Wraps a banner ad from the ad SDK for AdMgr. The constructor only initializes the SDK and
 * creates the loader. LoadAd stores the activity, container and GL view and requests one banner.
 * listener adds the delivered view to the container at top center, then reports the outcome to
 * AdMgr with randomSeed. After that, Show toggles the view and swaps it with the GL view in
 * z-order, and TopAd moves it.
 */
package com.engine;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTBannerAd;

public class ChuanShanJiaBanner implements BannerAdObj 
{
	AdMgr    admgr = null ;
	Activity context = null ;
	/**
	 * Container the banner is added to; LoadAd sets it before the request, so the load callback
	 * can use it.
	 */
	ViewGroup layout = null ;
	/**
	 * Non-null once a banner view has arrived. LoadAd refuses to load again while it is set, and
	 * errors reset it to null.
	 */
	protected View view  ;
	
	TTAdNative mTTAdNative ;
	String mAppID ;
	String mCodeID ;
	boolean mIsHorizontal;
	
	/**
	 * Brought to front when the banner is hidden, so it draws over the banner.
	 */
	View mGLView = null ;
	
	boolean showBarAd = false ;
	/**
	 * Counts Show(true) calls that found a view; it is never reset.
	 */
	int showTimes =0;
	
         
	public ChuanShanJiaBanner(String appid,String codeid,String appName ,AdMgr adm ,Activity ctx,boolean bOrientation,boolean debug) 
	{
		admgr  = adm ;
		context= ctx ;
		
		mAppID  = appid ;
		mCodeID = codeid;
		
		mIsHorizontal = bOrientation;
		
        TTAdConfig config = new TTAdConfig.Builder()
        .appId( mAppID )
        .appName(appName)
        .useTextureView(false) //使用TextureView控件播放视频,默认为SurfaceView,当有SurfaceView冲突的场景，可以使用TextureView
        .titleBarTheme(1)
        .allowShowNotify(true) //是否允许sdk展示通知栏提示
        .allowShowPageWhenScreenLock(true) //是否在锁屏场景支持展示广告落地页
        .debug(debug) //测试阶段打开，可以通过日志排查问题，上线时去除该调用
        .directDownloadNetworkType(4, 3) //允许直接下载的网络状态集合
        .supportMultiProcess(false)//是否支持多进程，true支持
        .build();
    //在获取到广告之前需要先通过调用init方法进行sdk的初始化
    //最好放在Application的onCreate方法中进行初始化，必须在使用SDK功能前调用初始化方法，否则会有一些异常。
    TTAdSdk.init(context,config);		
	   mTTAdNative = TTAdSdk.getAdManager().createAdNative( context );	
	}

	@Override
	public void OnStart() {
		
	}

	@Override
	public void OnStop() {
		
	}

	@Override
	public void OnResume() {
		
	}

	@Override
	public void OnPause() {
		
	}

	@Override
	public void OnDestroy() {
		
	}

	/**
	 * Starts at 50, is passed with every finish report and is returned by GetRandSeed; a
	 * successful load may replace it from config.
	 */
	int randomSeed = 50;
	
	@Override
	public int GetRandSeed() {
		return randomSeed;
	}
	
	@Override
	public void Show( boolean bShow ) 
	{
		if(bShow)
		{
			// Hiding first resets the state, so when there is no view, Show(true) ends hidden with
			// showBarAd false.
			Show(false) ;
			
			if( view == null )
				return ;
				
			showBarAd = true;
			view.setVisibility(View.VISIBLE) ;
			view.setEnabled(true) ;
			view.setClickable(true) ;
			// Puts the banner above the GL view.
			view.bringToFront() ;
			showTimes ++ ;
		}
		else
		{
			if( view != null )
			{
				view.setVisibility(View.GONE) ;
				view.setEnabled(false) ;
				view.setClickable(false) ;
			}
			if( mGLView != null)
				mGLView.bringToFront() ;
		
			showBarAd = false;		
		}
	}

	@Override
	public void LoadAd(Activity ctx ,ViewGroup lay,View gl )
	{
		// Only one banner per instance: while a view exists, calls with a new container or GL view
		// are ignored.
		if( view != null )
			return ;
			
    	context = ctx;
    	layout  = lay ;
    	mGLView = gl ;
      
      AdSlot adSlot = new AdSlot.Builder()
      .setCodeId( mCodeID )
      .setSupportDeepLink(true)
      .setImageAcceptedSize(600,150)
      .build() ;
		      
      // Requests a single 600x150 banner. Nothing in this class retries, so after an error another
      // LoadAd call is needed.
      mTTAdNative.loadBannerAd(adSlot, listener);
	}

	@Override
	public void TopAd(boolean bTop , int pos) 
	{	
		if( view != null )
		{			
			// The vertical edge comes from bTop and CENTER_HORIZONTAL is always added. pos -1 also
			// adds left alignment, 1 adds right alignment, and 0 or any other value adds nothing
			// more.
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			p.addRule(bTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
			p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			
			if( pos == -1 )
			 	p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
			 else if( pos == 0 )
			 	p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			 else if( pos == 1 )
			 	p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
			view.setLayoutParams(p) ;		
			// Asks for a new layout pass so the replaced params take effect.
			view.requestLayout()  ;
		}	
	}

	@Override
	public boolean IsBannerShowed() 
	{
		return showBarAd;
	}
	
    TTAdNative.BannerAdListener listener = new TTAdNative.BannerAdListener() {
        @Override
        public void onError(int code, String message) 
        {
        	if( message != null )
        	{
		      Log.e("chuangshangjia banner",message);
		   }
        	// Clearing view lets a later LoadAd request again.
        	view = null;
			admgr.onBannerAdFinish(ChuanShanJiaBanner.this, false, randomSeed);
        }

        @Override
        public void onBannerAdLoad(TTBannerAd ad) 
        {
			Log.e("chuangshangjia banner","广告来了");
        	if( ad == null )
        	{
        		 view = null;
					admgr.onBannerAdFinish(ChuanShanJiaBanner.this, false, randomSeed);
        		return ;
        	}
        	
        	view = ad.getBannerView();
        	if(view == null)
        	{
					// view is already null here, so LoadAd may try again.
					admgr.onBannerAdFinish(ChuanShanJiaBanner.this, false, randomSeed);
        		return ;
        	}
        	
        	try
        	{
	        	// Slide interval 30 * 1000 = 30 000 ms.
	        	ad.setSlideIntervalTime(30 * 1000);
		        RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		        p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			    p.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		        // Sits at top center until TopAd moves it.
		        layout.addView(view, p) ;	
		      
		      // A config value such as "70" sets randomSeed to 70. A non-numeric value throws and
		      // is caught, leaving the old seed, and an addView failure skips this read.
		      String t = admgr.GetCfgString("[chuanshanjia_banner]", context);
		      if( t != null && t.length() > 0 )
		     		   randomSeed  = Integer.parseInt(t);		    
        	}
        	catch( Exception e )
        	{
        		 e.printStackTrace();
        	}
        	
			// Reported as a success even if the try block failed, since view is already set.
			admgr.onBannerAdFinish(ChuanShanJiaBanner.this, true, randomSeed);
        }
    };

}
