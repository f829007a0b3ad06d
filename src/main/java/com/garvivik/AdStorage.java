package com.garvivik;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

/** Where the ads are cached, and what Ad asks of the device; the rest is in EngineUtil. */
class AdStorage {
    private static String baseDir = "";

    static void init(Context context) {
        baseDir = EngineUtil.GetFilePath(context) + "/wd1ad/";
        EngineUtil.CreateFolder(baseDir);
    }

    static String getBaseDir() {
        return baseDir;
    }

    static boolean isInstalled(Context context, String pack) {
        try {
            return context.getPackageManager().getPackageInfo(pack, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    // the config URL that tells the server about this device; it answers with the config for it
    static String getDeviceInfo(Context context) {
        Locale locale = Locale.getDefault();
        return Uri.parse("https://cfg.adsdk.example/android/ads/deviceinfo.php").buildUpon()
                .appendQueryParameter("pak", Ad.packName)
                .appendQueryParameter("country", locale.getCountry())
                .appendQueryParameter("lang", locale.getLanguage())
                .appendQueryParameter("model", Build.MODEL)
                .appendQueryParameter("sdk", String.valueOf(Build.VERSION.SDK_INT))
                .build().toString();
    }

    // sends a GET to each URL listed, one a line, in the downloaded [get] file
    static void requestGet(String file) {
        try {
            FileInputStream fin = new FileInputStream(file);
            byte[] data = new byte[fin.available()];
            fin.read(data);
            fin.close();
            for (String url : new String(data).split("\n")) {
                if (url.trim().length() > 0) EngineUtil.downloadFile(url.trim(), file + ".answer");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
