/*
 * Looks up resources at runtime by name in the host app's package and loads bitmap drawables from
 * its assets.
 */
package com.garvivik;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

class AdResources {
    static final String screenName = "ADSDK install";

    static int getResId(Context context, String layoutName) {
        // getIdentifier gives 0 when no such layout exists, so callers must check before using the
        // id.
        return context.getResources().getIdentifier(layoutName, "layout", context.getPackageName());
    }

    static BitmapDrawable loadDrawable(Context context, String assetPath) {
        try {
            InputStream in = context.getAssets().open(assetPath);
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), in);
            in.close();
            return drawable;
        } catch (IOException e) {
            e.printStackTrace();
            // A missing or unreadable asset returns null after printing the error.
            return null;
        }
    }
}
