/*
 * Contract for a banner ad: lifecycle hooks, loading into a layout, showing, placement and a seed
 * value.
 */
package com.engine;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public interface BannerAdObj
{
	void OnStart();
	void OnStop();
	void OnResume();
	void OnPause();
	void OnDestroy();
	int GetRandSeed();
	void Show(boolean bShow);
	void LoadAd(Activity ctx, ViewGroup lay, View gl);
	void TopAd(boolean bTop, int pos);
	boolean IsBannerShowed();
}
