/*
 * Wraps a rewarded video ad from the ad SDK for AdMgr. The constructor resolves index, initializes
 * the SDK and issues two loads: one directly with the full slot, and one through handler message 1
 * a millisecond later. loadListener stores each delivered ad and attaches listener, while errors
 * clear ad and retry after 60 s. ShowVideo plays and consumes ad, closing posts a reload after 1
 * s, and playback completion is reported to AdMgr.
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
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;

public class ChuanShanJiaVideo implements VideoAdObj 
{
	AdMgr admgr = null ;
	Activity context ;
		
	protected final String appId ;
	protected final String placementId ;
	
	int orientation ;
	
	TTAdNative mTTAdNative ;
	boolean isShow = false ;
	
	/**
	 * Non-null means ready. Each load callback overwrites it, a load setting it and an error
	 * clearing it, so with overlapping requests the last callback decides.
	 */
	TTRewardVideoAd ad ;
	
	int index = -1 ;
	
	public ChuanShanJiaVideo(String appid,String codeid,String appName ,AdMgr adm ,Activity ctx,boolean bOrientation,boolean debug) 
	{
		appId = appid ;
		placementId = codeid ;
		admgr  = adm ;
		context= ctx ;
		
		// 2 = landscape, 1 = portrait
		orientation = ( bOrientation ) ? 2 : 1;
		
		// index is still -1 here, so this always runs. A non-empty "[chuanshanjia_video]" value is
		// parsed, and otherwise AdMgr's counter supplies it. A non-numeric value throws out of the
		// constructor.
		if( index == -1 )
	    {
			String t = admgr.GetCfgString("[chuanshanjia_video]", context);
			if( t != null && t.length() > 0 )
		      index = Integer.parseInt(t);
		   else
		   	  index   = admgr.GetVideoAdIdCounter();
		 }
        TTAdConfig config = new TTAdConfig.Builder()
        .appId( appId )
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
		mTTAdNative = TTAdSdk.getAdManager().createAdNative(context);
		
		// The first request asks for up to 2 ads, 1080x1920 images, reward amount 1 and
		// orientation 2 or 1. The user id is a random double followed by the current milliseconds,
		// so it differs per request.
		AdSlot adSlot = new AdSlot.Builder()
      .setCodeId( placementId )
      .setSupportDeepLink(true)
      .setAdCount( 2 )
      .setImageAcceptedSize(1080, 1920)
      .setRewardName("")   //奖励的名称
      .setRewardAmount(1)  //奖励的数量
      .setUserID("" + Math.random() + System.currentTimeMillis() )//用户id,必传参数
      .setOrientation(orientation)
      .build() ;
      
      mTTAdNative.loadRewardVideoAd( adSlot , loadListener ) ;
      
      // handler already exists here because field initializers run before the constructor body.
      // This queues the second, simpler load 1 ms later.
      handler.sendEmptyMessageDelayed(1,1) ;
	}	
	
	private Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			if( msg.what == 1 )
			{
				try
				{								
				    // The reload slot asks for one ad and sets no image size, orientation or
				    // reward.
				    AdSlot adSlot = new AdSlot.Builder()
			      .setCodeId( placementId )
			      .setSupportDeepLink(true)
			      .setAdCount( 1 )
			      .setUserID("" + Math.random() + System.currentTimeMillis() )//用户id,必传参数
			      .build() ;
		     
			      mTTAdNative.loadRewardVideoAd(adSlot, loadListener);		                
				}
				catch( Exception e )
				{
					// Only a failure to start the request is reported here; load errors arrive in
					// loadListener.onError.
					admgr.onVideoAdFinish(ChuanShanJiaVideo.this, false, index);
				}
			}
						
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void OnStart() 
	{

	}

	@Override
	public void OnStop() {

	}

	@Override
	public void OnResume() {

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
	public void OnBackPress() {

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
	public int GetIndex() 
	{
		// Re-reads config on each call, so a changed value replaces index. With no value, the
		// cached index is returned, and a non-numeric value throws.
		String t = admgr.GetCfgString("[chuanshanjia_video]", context);
		if( t != null && t.length() > 0 )
	      index = Integer.parseInt(t);
		return index;
	}
	
	@Override
	public void ShowVideo() 
	{
		// Nothing happens until an ad has loaded. A shown ad is used up: IsVideoReady stays false
		// until the reload after it closes brings the next one.
		if (IsVideoReady() ) 
		{
			ad.showRewardVideoAd( context ) ;
			ad = null ;
		}
	}

	@Override
	public boolean IsVideoShow() 
	{
		return isShow ;
	}

	@Override
	public boolean IsVideoReady() 
	{
		return (ad != null);
	}
	
	TTAdNative.RewardVideoAdListener loadListener = new TTAdNative.RewardVideoAdListener() 
	{
        @Override
        public void onError(int code, String message) 
        {
        	if( message != null )
        	{
		      Log.e("chuangshangjia video",message);
		   }
        	ad = null ;
				// Load errors are not reported to AdMgr; loading simply retries after 60 000 ms
				// (60 s).
				handler.sendEmptyMessageDelayed(1,1000 * 60) ;			
        }

        @Override
        public void onRewardVideoAdLoad(TTRewardVideoAd p) 
        {
        	ad = p ;
        	// Routes this ad's show, close and completion callbacks to listener.
        	ad.setRewardAdInteractionListener(listener) ;
        }

        @Override
        public void onRewardVideoCached() 
        {

        }
	};
    
    TTRewardVideoAd.RewardAdInteractionListener listener = new TTRewardVideoAd.RewardAdInteractionListener() 
    {
        @Override
        public void onAdShow() 
        {
        	// Stays true until close or a playback error.
        	isShow = true ;
        }

        @Override
        public void onAdClose() 
        {
        	isShow = false ;
					// Reloads 1 s after closing, so IsVideoReady turns true again once that load
					// returns.
					handler.sendEmptyMessageDelayed(1,1000 * 1) ;	
        }

        @Override
        public void onVideoComplete() 
        {
					// Completion is reported with true. onRewardVerify ignores its arguments, so
					// the reward signal comes only from here.
					admgr.onVideoAdCompleted(ChuanShanJiaVideo.this, true);
        }
        
        @Override
        public void onVideoError() 
        {//视频播放错误
        	// A playback error clears isShow but schedules no reload; only onAdClose does.
        	isShow = false ;
        }

        @Override
        public void onRewardVerify( boolean rewardVerify, int rewardAmount, String rewardName) 
        {//视频播放完成后，奖励验证回调，rewardVerify：是否有效，rewardAmount：奖励梳理，rewardName：奖励名称
        	
        }

        @Override
        public void onAdVideoBarClick() 
        {
        	
        }
    };    
}
