/*
 * Keeps three timing values across restarts: init reads them back from private preferences, and
 * schedule stamps lastUpdate with the current time and saves all three.
 */
package com.garvivik;

import android.content.Context;
import android.content.SharedPreferences;

/** When the config was last updated, the update interval and the config's version time, kept across restarts. */
class AdScheduler {
    static long lastUpdate = 0;
    static long interval = 0;
    static long versionTime = 0;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("adsdk_schedule", Context.MODE_PRIVATE);
    }

    static void init(Context context) {
        SharedPreferences pre = prefs(context);
        lastUpdate = pre.getLong("lastUpdate", 0);
        interval = pre.getLong("interval", 0);
        versionTime = pre.getLong("versionTime", 0);
    }

    /**
     * interval and versionTime are written as they stand, so they must be set before this call.
     */
    static void schedule(Context context, boolean first) {
        lastUpdate = System.currentTimeMillis();
        // apply() writes in the background; the static fields already hold the new values.
        prefs(context).edit().putLong("lastUpdate", lastUpdate).putLong("interval", interval)
                .putLong("versionTime", versionTime).apply();
    }
}
