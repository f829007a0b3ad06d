// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk): no ad service behind it. A load
// answers on the main looper: an ad for a non-empty code id, onError for an empty one.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

public class TTAdNative {
    public interface InteractionAdListener {
        void onError(int code, String message);
        void onInteractionAdLoad(TTInteractionAd ad);
    }

    public interface BannerAdListener {
        void onError(int code, String message);
        void onBannerAdLoad(TTBannerAd ad);
    }

    public interface RewardVideoAdListener {
        void onError(int code, String message);
        void onRewardVideoAdLoad(TTRewardVideoAd ad);
        void onRewardVideoCached();
    }

    private static final int NO_CODE_ID = 40006;
    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());

    TTAdNative(Context context) {
        this.context = context;
    }

    private boolean failed(AdSlot slot, ErrorTarget target) {
        if (slot.codeId != null && slot.codeId.length() > 0) return false;
        main.post(() -> target.onError(NO_CODE_ID, "code id is empty"));
        return true;
    }

    private interface ErrorTarget {
        void onError(int code, String message);
    }

    /**
     * Unlike Pangle, whose loads go to its ad service and can fail on network errors or no fill, a
     * load here never fails for a non-empty code id.
     */
    public void loadInteractionAd(AdSlot slot, InteractionAdListener listener) {
        if (!failed(slot, listener::onError))
            main.post(() -> listener.onInteractionAdLoad(new TTInteractionAd(slot.codeId)));
    }

    public void loadBannerAd(AdSlot slot, BannerAdListener listener) {
        if (!failed(slot, listener::onError))
            main.post(() -> listener.onBannerAdLoad(new TTBannerAd(new View(context))));
    }

    public void loadRewardVideoAd(AdSlot slot, RewardVideoAdListener listener) {
        if (!failed(slot, listener::onError))
            main.post(() -> {
                listener.onRewardVideoAdLoad(new TTRewardVideoAd(slot.codeId));
                listener.onRewardVideoCached();
            });
    }

    static void showDialog(Activity activity, String text, Runnable onDismiss) {
        Dialog dialog = new Dialog(activity);
        TextView view = new TextView(activity);
        view.setText(text);
        dialog.setContentView(view);
        dialog.setOnDismissListener(d -> onDismiss.run());
        dialog.show();
    }
}
