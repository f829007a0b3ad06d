package com.garvivik;

import android.content.Context;
import android.os.Handler;

/** The SDK's context and main-thread handler, as Ad holds them since Ad.Start. */
public class Wedo1SDK {
    final Context context = Ad.appContext;
    final Handler handler = Ad.handler;
    boolean mLogFlag = true;

    public static Wedo1SDK Share() {
        return new Wedo1SDK();
    }
}
