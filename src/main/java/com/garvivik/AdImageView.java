/*
 * ImageView that carries a scale factor, 1 unless changed.
 */
package com.garvivik;

import android.content.Context;
import android.widget.ImageView;

public class AdImageView extends ImageView {
    float scale = 1.0f;

    public AdImageView(Context context) {
        super(context);
    }
}
