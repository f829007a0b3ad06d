package com.engine;

import android.app.Activity;
import android.util.Log;

import com.garvivik.Ad;

import java.util.ArrayList;
import java.util.List;

/**
 * The game's side of the ad adapters: it creates one AdMgr and hands it to each adapter, which
 * reports its loads, shows and rewards here.
 */
public class AdMgr
{
	public int fullAdShowTimes = 0 ;
	public int videoAdCompletedTimes = 0 ;
	
	int fullAdIdCounter = 0 ;
	int videoAdIdCounter = 0 ;
	List<BannerAdObj> banners = new ArrayList<BannerAdObj>() ;
	
	public int GetFullAdIdCounter()
	{
		return fullAdIdCounter++ ;
	}
	
	public int GetVideoAdIdCounter()
	{
		return videoAdIdCounter++ ;
	}
	
	// key is written "[name]", as in the config text
	public String GetCfgString(String key, Activity activity)
	{
		return Ad.GetCfgValue(key.substring(1, key.length() - 1));
	}
	
	public void hideAd()
	{
		for( BannerAdObj banner : banners )
			banner.Show(false) ;
	}
	
	public void onFullAdFinish(FullAdObj ad, boolean success, int index)
	{
		Log.i("AdMgr", "full ad " + index + (success ? " loaded" : " failed"));
	}
	
	public void onBannerAdFinish(BannerAdObj ad, boolean success, int seed)
	{
		Log.i("AdMgr", "banner ad " + seed + (success ? " loaded" : " failed"));
		if( success && !banners.contains(ad) )
			banners.add(ad) ;
	}
	
	public void onVideoAdFinish(VideoAdObj ad, boolean success, int index)
	{
		Log.i("AdMgr", "video ad " + index + (success ? " loaded" : " failed"));
	}
	
	public void onVideoAdCompleted(VideoAdObj ad, boolean completed)
	{
		if( completed )
			videoAdCompletedTimes++ ;
	}
}
