// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk): an interstitial shown in a plain Dialog.
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTInteractionAd {
    public interface AdInteractionListener {
        void onAdClicked();
        void onAdShow();
        void onAdDismiss();
    }

    private final String codeId;
    private AdInteractionListener listener;

    TTInteractionAd(String codeId) {
        this.codeId = codeId;
    }

    /**
     * onAdClicked is never called here; Pangle calls it when the user taps the ad.
     */
    public void setAdInteractionListener(AdInteractionListener listener) {
        this.listener = listener;
    }

    public void showInteractionAd(Activity activity) {
        TTAdNative.showDialog(activity, "Interstitial " + codeId, () -> {
            if (listener != null) listener.onAdDismiss();
        });
        if (listener != null) listener.onAdShow();
    }
}
