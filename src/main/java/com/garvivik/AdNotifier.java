package com.garvivik;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

/** Posts the ad notification, laid out by res/layout/icz_notification.xml. */
class AdNotifier {
    /**
     * Every post uses this one id, so a new ad notification replaces the earlier one.
     */
    static final int NOTIFY_ID = 0x1C2;

    // the ad is testPacket's store page when given, else the current ad
    static void show(Context context, String testPacket) {
        String name = Ad.currentPackName;
        String url = Ad.currentAdUrl;
        if (testPacket != null && testPacket.length() > 0) {
            name = testPacket;
            url = "market://details?id=" + testPacket;
        }
        // Returns without posting when no ad is current and no package is given, as the test with
        // null expects.
        if (name == null || url == null) return;

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.icz_notification);
        views.setTextViewText(R.id.icz_name, name);
        byte[] icon = EngineUtil.FindZipData(AdStorage.getBaseDir() + name + "/ad.zip", "icon.png");
        // The icon is optional; with no icon.png in the zip the layout keeps its own image.
        if (icon != null) views.setImageViewBitmap(R.id.icz_icon, BitmapFactory.decodeByteArray(icon, 0, icon.length));

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContent(views)
                .setContentIntent(pendingIntent);
        NotificationManager notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The manager call is the only side effect; nothing is returned to the caller.
        notifier.notify(NOTIFY_ID, notification.build());
    }
}
