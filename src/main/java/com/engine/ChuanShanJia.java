/*
 * Loads and shows full-screen interaction ads through the ad SDK and reports each load outcome to
 * AdMgr. The constructor initializes the SDK, creates the loader and starts the first LoadAd. The
 * result arrives on listener, which either reports failure and schedules a retry through handler,
 * or reports success and keeps the ad in mAd with showListener attached. Show plays and consumes
 * mAd, and dismissal posts message 1 so handler calls LoadAd again.
 */
package com.engine;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTInteractionAd;

public class ChuanShanJia implements FullAdObj
{
	AdMgr    admgr = null ;
	Activity context ;
	TTInteractionAd mAd ;
	TTAdNative mTTAdNative ;
	
	/**
	 * -1 means not yet resolved; the first successful load fixes it, and every later report reuses
	 * it.
	 */
	int index = -1 ;
	
	String mAppID ;
	String mCodeID;
	boolean mIsHorizontal;
	
	/**
	 * True from onAdShow until onAdDismiss; IsShow returns it.
	 */
	boolean bShowAd = false ;
	
	/**
	 * Message 1 means reload. The no-argument Handler binds to the looper of the thread that
	 * builds this object, so LoadAd runs on that thread.
	 */
	private Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			if( msg.what == 1 )
			{
				try
				{					
	                LoadAd() ;           
				}
				catch( Exception e )
				{
					admgr.onFullAdFinish(ChuanShanJia.this, false, index);
				}
			}
						
			super.handleMessage(msg);
		}
	};
	
	public ChuanShanJia(String appid,String codeid,String appName ,AdMgr adm ,Activity ctx,boolean bOrientation,boolean debug) 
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
		// Must be set before the LoadAd below, which calls mTTAdNative.
		mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
		LoadAd( ) ;
	}	
	
	@Override
	public void OnStart() 
	{ 

	}

	@Override
	public void OnStop() 
	{
		
	}

	@Override
	public void OnResume() 
	{
		
	}

	@Override
	public void OnPause() 
	{
		
	}

	@Override
	public void OnDestroy() 
	{ 
	}
	
	@Override
	public void OnBackPress() 
	{
		
	}
	
	@Override
	public void OnRequestPermissionsResult(int requestCode,String permissions[], int[] grantResults) 
	{		
	
	}

	@Override
	public void OnActivityResult( int requestCode, int resultCode, Intent data) 
	{
	
	}

	@Override
	public void OnHome() 
	{
		
	}

	@Override
	public boolean IsShow() 
	{
		return bShowAd;
	}
	

	@Override
	public void Show( boolean bShow ) 
	{
		// Show(false) does nothing. A shown ad is used up: Show(true) shows nothing until the reload
		// after its dismissal brings the next one.
		if( bShow && mAd != null)
		{
			mAd.showInteractionAd(context);
			mAd = null ;
		}
	}

    TTAdNative.InteractionAdListener listener = new TTAdNative.InteractionAdListener() {
        @Override
        public void onError(int code, String message) 
        {
        	if( message != null )
        	{
		      Log.e("chuangshangjia full",message);
		   }
			admgr.onFullAdFinish(ChuanShanJia.this, false, index);
        	// Retries 1000 * 10 = 10 000 ms (10 s) after each error, so a failing slot keeps being
        	// retried every 10 s.
        	handler.sendEmptyMessageDelayed(1,1000 * 10) ;
        }

        @Override
        public void onInteractionAdLoad(TTInteractionAd ad) 
        {
        	try
        	{
				  Log.e("chuangshangjia full","广告来了");
				  if( index == -1 )
				  {
						// Resolved only once. A non-empty config value such as "3" gives index 3,
						// and an empty or null one takes the next id from AdMgr's counter. A
						// non-numeric value throws, and the catch below falls back to the same
						// counter.
						String t = admgr.GetCfgString("[chuanshanjia_full]", context);
						if( t != null && t.length() > 0 )
					      index = Integer.parseInt(t);
					   else
					   	  index   = admgr.GetFullAdIdCounter();
				  }
				}
				catch( Exception e)
				{
					 e.printStackTrace();
					 index = admgr.GetFullAdIdCounter();
				}
				
				// AdMgr is told before mAd is stored, so a Show(true) made inside this call finds
				// no new ad yet.
				admgr.onFullAdFinish(ChuanShanJia.this, true, index);
				
				mAd = ad;
				mAd.setAdInteractionListener( showListener );
        }
    };
    

    TTInteractionAd.AdInteractionListener showListener =  new TTInteractionAd.AdInteractionListener() 
    {
        @Override
        public void onAdClicked() 
        {
           
        }

        @Override
        public void onAdShow() 
        {
           admgr.hideAd() ;
           // Showing hides the other ads via AdMgr and counts the show in AdMgr's fullAdShowTimes
           // field.
           admgr.fullAdShowTimes++ ;
           
           bShowAd = true;
        }

        @Override
        public void onAdDismiss() 
        {
        	  bShowAd = false;
        	  // Reloads at once after dismissal, so the next Show has an ad.
        	  handler.sendEmptyMessage(1) ;
        }
    };	
    
    public void LoadAd( )
    {
    	try
    	{
	        // Landscape asks for 900x600 images, portrait for 600x900.
	        AdSlot adSlot = new AdSlot.Builder()
	                .setCodeId( mCodeID )
	                .setSupportDeepLink(true)
	                .setImageAcceptedSize(mIsHorizontal ? 900 : 600, mIsHorizontal ? 600 : 900)
	                .build();
	    
	        mTTAdNative.loadInteractionAd(adSlot, listener);		   
	  }
	  catch( Exception e )
	  {
	  	// An exception while building the slot or starting the load is reported as a failure, but
	  	// no retry is scheduled from here, unlike onError.
	  	admgr.onFullAdFinish(ChuanShanJia.this, false, index);
	  }
    }
}
