/*
 * Contract for a full-screen ad: lifecycle, back, home, permission and activity results forwarded
 * to it, plus showing.
 */
package com.engine;

import android.content.Intent;

public interface FullAdObj
{
	void OnStart();
	void OnStop();
	void OnResume();
	void OnPause();
	void OnDestroy();
	void OnBackPress();
	void OnRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults);
	void OnActivityResult(int requestCode, int resultCode, Intent data);
	void OnHome();
	boolean IsShow();
	void Show(boolean bShow);
}
