package com.cysarel.nativead;

import android.view.View;

import com.cysarel.entity.AdResponse;

/**
 * The app's renderer: draws the ad into the app's own view, e.g. with BitmapLoader's
 * setImageFromUrl, setBackgroundFromUrl (the button), setTextSafely and setVideoSource.
 */
public interface NativeAdRender {
    /**
     * NativeAd.bindView calls this on every bind, before the view is watched.
     */
    void renderAdView(View adView, AdResponse adResponse);
}
