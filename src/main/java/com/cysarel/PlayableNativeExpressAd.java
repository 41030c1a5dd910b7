/*
 * Turns an ad response into a native express ad and tracks its impressions. No renderer is
 * involved, so createAd only checks the ad type before wiring an ImpressionTracker. storeAd files
 * each response in adCache under a random UUID written into the response.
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

import java.util.UUID;

public final class PlayableNativeExpressAd extends NativeAdLoader {

    public PlayableNativeExpressAd(Context context, String adUnitId, String appId) {
        super(context, adUnitId, appId);
    }

    @Override
    protected NativeAd createAd(AdResponse adResponse) {
        // A response of another type is reported through onLoadFailed with KEY_ERROR, and null is
        // returned in place of an ad.
        if (!adResponse.isNativeExpressAd()) {
            Log.e("NativeAd", "payload info was not NativeExpress Ad, please check you APP_ID and AD_UNIT_ID");
            onLoadFailed(StatusCode.KEY_ERROR);
            return null;
        }
        ImpressionTracker impressionTracker = new ImpressionTracker(contextRef.get());
        // Built without a renderer, unlike in PlayableNativeAd.
        final NativeAd nativeAd = new NativeAd(adResponse, impressionTracker);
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
        // A fresh UUID per response gives each response its own cache key.
        String adXid = UUID.randomUUID().toString();
        adResponse.setAdXid(adXid);
        adCache.put(adXid, adResponse);
    }

}
