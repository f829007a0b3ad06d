/*
 * Contract for a video ad: lifecycle, back press and result callbacks forwarded to it, plus index,
 * showing and readiness.
 */
package com.engine;

import android.content.Intent;

public interface VideoAdObj
{
	void OnStart();
	void OnStop();
	void OnResume();
	void OnPause();
	void OnDestroy();
	void OnBackPress();
	void OnRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults);
	void OnActivityResult(int requestCode, int resultCode, Intent data);
	int GetIndex();
	void ShowVideo();
	boolean IsVideoShow();
	boolean IsVideoReady();
}
