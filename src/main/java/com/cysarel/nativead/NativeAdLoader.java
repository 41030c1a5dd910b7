/*
 * Base for loaders of one native ad type. loadAd builds the ad request for the ad unit and queues
 * it. On success, the subclass first stores the AdResponse and then wraps it as a NativeAd.
 * Failures reach the listener through onLoadFailed, whether the request was bad, the server
 * answered without an ad, or the network failed. The listener given to the latest loadAd call
 * receives every later result.
 */
package com.cysarel.nativead;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cysarel.constants.StatusCode;
import com.cysarel.entity.AdCache;
import com.cysarel.entity.AdResponse;
import com.cysarel.http.ImageLoaderHolder;
import com.cysarel.http.request.AdRequest;
import com.cysarel.net.ImageLoadException;
import com.cysarel.util.AdRequestBuilder;

import java.lang.ref.WeakReference;

public abstract class NativeAdLoader {

    /**
     * Held weakly so the loader does not keep the context alive. loadAd reads it once per call.
     */
    protected WeakReference<Context> contextRef;
    protected AdCache adCache = AdCache.getInstance();

    private String adUnitId;
    private String appId;
    private NativeAdListener listener;

    public NativeAdLoader(Context context, String adUnitId, String appId) {
        this.contextRef = new WeakReference<>(context);
        this.adUnitId = adUnitId;
        this.appId = appId;
    }

    /**
     * Asks the ad server for the ad unit's ad. The server answers by ad unit, and createAd checks
     * that the payload is of this loader's type.
     */
    public void loadAd(NativeAdListener listener) {
        // Overwritten on each call, so with two loads in flight both results go to the newer
        // listener.
        this.listener = listener;
        Context context = contextRef.get();
        // Unlike CysaRel's requests, no ad type or request source is set here.
        String url = ImageLoaderHolder.buildUrl(new AdRequestBuilder.Builder(context, adUnitId, appId).build());
        if (TextUtils.isEmpty(url)) {
            onLoadFailed(StatusCode.REQUEST_PARAMS_ERROR);
            return;
        }
        ImageLoaderHolder.getRequestQueue(context).add(new AdRequest(url,
                new Response.Listener<AdResponse>() {
                    @Override
                    public void onResponse(AdResponse response) {
                        // Stored before createAd runs, so the ad is kept even when createAd
                        // rejects it.
                        storeAd(response);
                        NativeAd nativeAd = createAd(response);
                        // null: createAd has already reported the failure through onLoadFailed.
                        if (nativeAd != null) {
                            NativeAdLoader.this.listener.onNativeAdLoaded(nativeAd);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onLoadFailed(ImageLoadException.statusOf(error));
                    }
                }));
    }

    /**
     * Subclasses may call this from createAd. It relies on loadAd having set the listener.
     */
    protected void onLoadFailed(StatusCode statusCode) {
        listener.onNativeAdFailed(statusCode.code, statusCode.toString());
    }

    protected abstract NativeAd createAd(AdResponse adResponse);

    protected abstract void storeAd(AdResponse adResponse);

    public interface NativeAdListener {
        void onNativeAdLoaded(NativeAd nativeAd);

        void onNativeAdFailed(int code, String msg);
    }
}
