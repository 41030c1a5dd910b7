/*
 * Turns an ad response into a NativeAd drawn by a NativeAdRender and tracks its impressions,
 * overriding two NativeAdLoader hooks. storeAd files each response in adCache under a fresh random
 * UUID that is also written into the response. createAd first needs setAdRender to have been
 * called, then checks that the response is a native ad, and wires an ImpressionTracker to the new
 * ad.
 */
package com.cysarel;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.cysarel.constants.StatusCode;
import com.cysarel.entity.AdResponse;
import com.cysarel.nativead.ImpressionTracker;
import com.cysarel.nativead.NativeAd;
import com.cysarel.nativead.NativeAdLoader;
import com.cysarel.nativead.NativeAdRender;

import java.util.UUID;

public final class PlayableNativeAd extends NativeAdLoader {

    private NativeAdRender adRender;

    public PlayableNativeAd(Context context, String appId, String adUnitId) {
        // Takes appId before adUnitId, unlike PlayableNativeExpressAd, and passes them to the base
        // class as adUnitId then appId.
        super(context, adUnitId, appId);
    }

    @Override
    protected NativeAd createAd(AdResponse adResponse) {
        // A missing renderer is thrown as a RuntimeException, while a wrong ad type is reported
        // through onLoadFailed with KEY_ERROR and yields null.
        if (adRender == null) {
            throw new RuntimeException("Native Ad needs set up NativeAdRender.");
        }
        if (!adResponse.isNativeAd()) {
            Log.e("NativeAd", "payload info was not Native Ad, please check you APP_ID and AD_UNIT_ID");
            onLoadFailed(StatusCode.KEY_ERROR);
            return null;
        }
        ImpressionTracker impressionTracker = new ImpressionTracker(contextRef.get());
        final NativeAd nativeAd = new NativeAd(adResponse, adRender, impressionTracker);
        // Any impression state other than 2 or 3 is ignored.
        impressionTracker.setImpressionListener(new ImpressionTracker.ImpressionListener() {
            @Override
            public void onImpressionChanged(View view, int impressionState) {
                // 2: shown, 3: disappeared
                if (impressionState == 2) {
                    nativeAd.notifyImpressed(view);
                } else if (impressionState == 3) {
                    nativeAd.notifyDisappear(view);
                }
            }
        });
        return nativeAd;
    }

    @Override
    protected void storeAd(AdResponse adResponse) {
        // Each stored response gets a unique key, and the response carries that key so its cache
        // entry can be found again.
        String adXid = UUID.randomUUID().toString();
        adResponse.setAdXid(adXid);
        adCache.put(adXid, adResponse);
    }

    public void setAdRender(NativeAdRender adRender) {
        this.adRender = adRender;
    }

}
