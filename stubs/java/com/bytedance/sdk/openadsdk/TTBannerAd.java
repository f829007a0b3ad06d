// Stand-in for the Pangle ad SDK (com.bytedance.sdk.openadsdk): a banner that is a plain View.
package com.bytedance.sdk.openadsdk;

import android.view.View;

public class TTBannerAd {
    private final View view;

    TTBannerAd(View view) {
        this.view = view;
    }

    public View getBannerView() {
        return view;
    }

    public void setSlideIntervalTime(int millis) {
    }
}
