/*
 * Loads interstitial ads for placements, keeps each loaded ad in the shared AdCache under a fresh
 * random tag, and remembers for each placement which tag is ready. An ad arrives either from the
 * server through requestAds or as ready JSON through requestCysaRel, and both paths end in
 * onAdLoaded. presentPlayableAD takes the ready tag off the placement and registers it with
 * AdStatusReporter so the screen's statuses reach the listener. Only then does it start the screen
 * with the tag. Both init and the constructor keep only the application context.
 */
package com.cysarel;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cysarel.constants.StatusCode;
import com.cysarel.entity.AdCache;
import com.cysarel.entity.AdResponse;
import com.cysarel.entity.AdType;
import com.cysarel.http.ImageLoaderHolder;
import com.cysarel.http.request.AdRequest;
import com.cysarel.net.ImageLoadException;
import com.cysarel.presenter.PlayableADActivity;
import com.cysarel.util.AdRequestBuilder;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Loads interstitial ads from the ad server, caches each under a tag, and presents them.
 */
class CysaRel {

    private final Context context;
    private final String appId;
    private String channelId;
    private boolean autoload;
    /**
     * The tag of the loaded ad that waits for each placement.
     */
    private final Map<String, String> readyTags = new HashMap<>();

    private CysaRel(Context context, String appId) {
        this.context = context;
        this.appId = appId;
    }

    /**
     * Also hands the application context to AdStatusReporter, which uses it in reportPlacements.
     */
    static CysaRel init(Context context, String appId) {
        AdStatusReporter.getInstance().setContext(context.getApplicationContext());
        return new CysaRel(context.getApplicationContext(), appId);
    }

    boolean canPresentAd(String placementId) {
        // False when the placement has no ready tag, or when its tag has no ad in the cache.
        return AdCache.getInstance().getAdResponse(readyTags.get(placementId)) != null;
    }

    /**
     * Each loaded ad is shown once; with autoload on, the next one of the placement is asked for.
     */
    void presentPlayableAD(String placementId, MultiPlayableAdListener listener) {
        // The tag is removed before the check, so a failed present also clears the placement. A
        // second call for the same placement then fails until another load completes.
        String tag = readyTags.remove(placementId);
        if (AdCache.getInstance().getAdResponse(tag) == null) {
            listener.onAdFailedToShow(placementId, StatusCode.PRELOAD_NO_AD.code, StatusCode.PRELOAD_NO_AD.toString());
            return;
        }
        // Registered before the launch so that statuses sent for this tag find the listener.
        AdStatusReporter.getInstance().register(tag, placementId, listener);
        PlayableADActivity.launch(context, tag);
        if (autoload) {
            // The ad type here is always INTERSTITIAL, whatever the ad just shown was.
            requestAds(placementId, listener, "autoload", AdType.INTERSTITIAL);
        }
    }

    void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    void setAutoload(boolean autoload) {
        this.autoload = autoload;
    }

    void requestAds(final String placementId, final MultiPlayableAdListener listener, String source, AdType adType) {
        String url = ImageLoaderHolder.buildUrl(new AdRequestBuilder.Builder(context, placementId, appId)
                .setAdType(adType).setRequestSource(source).setChannelId(channelId).build());
        // buildUrl gives "" for an invalid request or when the server setting cannot be read. In
        // that case the listener hears REQUEST_PARAMS_ERROR and nothing is queued.
        if (TextUtils.isEmpty(url)) {
            listener.onAdFailedToLoad(placementId, StatusCode.REQUEST_PARAMS_ERROR.code, StatusCode.REQUEST_PARAMS_ERROR.toString());
            return;
        }
        ImageLoaderHolder.getRequestQueue(context).add(new AdRequest(url,
                new Response.Listener<AdResponse>() {
                    @Override
                    public void onResponse(AdResponse response) {
                        onAdLoaded(placementId, response, listener);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors raised by AdRequest carry their own StatusCode. Any other Volley
                        // error is reported as UNKNOWN.
                        StatusCode code = ImageLoadException.statusOf(error);
                        listener.onAdFailedToLoad(placementId, code.code, code.toString());
                    }
                }));
    }

    /**
     * The ad JSON carries its placement under "placement_id".
     */
    void requestCysaRel(JSONObject adJsonObject, MultiPlayableAdListener listener) {
        onAdLoaded(adJsonObject.optString("placement_id"), new AdResponse(adJsonObject), listener);
    }

    private void onAdLoaded(String placementId, AdResponse response, MultiPlayableAdListener listener) {
        // A fresh tag is made for each load. A later load for the same placement points readyTags
        // at the new ad, while the earlier ad stays in AdCache.
        String tag = UUID.randomUUID().toString();
        AdCache.getInstance().put(tag, response);
        readyTags.put(placementId, tag);
        listener.onAdLoaded(placementId);
    }
}
