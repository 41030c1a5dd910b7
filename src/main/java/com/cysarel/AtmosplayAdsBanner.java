/*
 * Loads banner ads through a Volley request queue and keeps them refreshing on the main thread.
 * loadAd posts message 0 to the main-looper handler, which calls requestAd. A response builds a
 * new AtmosBannerView, and once that view reports it is prepared, it is added to the container and
 * passed to the listener, and the banner it replaces is destroyed. Refresh follows the
 * RetryTimer's delay: a success sets it from the ad's refresh interval, a failure sets the no-ad
 * or error delay, and the next load is scheduled only while that delay is positive. On success the
 * next load waits for exposure; on failure it is scheduled at once. destroy drops pending messages
 * and requests and destroys both views.
 */
package com.cysarel;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.cysarel.constants.StatusCode;
import com.cysarel.entity.AdResponse;
import com.cysarel.entity.AdType;
import com.cysarel.entity.BannerSize;
import com.cysarel.http.ImageLoaderHolder;
import com.cysarel.http.request.AdRequest;
import com.cysarel.net.ImageLoadException;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cysarel.presenter.widget.AtmosBannerView;
import com.cysarel.util.ActionLauncher;
import com.cysarel.util.AdRequestBuilder;
import com.cysarel.util.RetryTimer;

public class AtmosplayAdsBanner {

    private Context context;
    private String adUnitId;
    private String appId;

    private BannerListener bannerListener;
    private BannerSize bannerSize;
    private ViewGroup bannerContainer;

    private AtmosBannerView bannerView;
    /**
     * Holds the banner being replaced until the new one reports prepared, when it is destroyed
     * there or in destroy().
     */
    private AtmosBannerView previousBannerView;

    private RequestQueue requestQueue;
    /**
     * The success, failure and exposure paths all read and write its delay, and a delay of zero or
     * less turns refresh off.
     */
    private RetryTimer refreshScheduler;

    private String channelId;

    public AtmosplayAdsBanner(Context context, String adUnitId, String appId) {
        this(context, adUnitId, appId, BannerSize.BANNER_320x50, null);
    }

    public AtmosplayAdsBanner(Context context, String adUnitId, String appId, BannerSize bannerSize, ViewGroup bannerContainer) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.appId = appId;

        this.bannerSize = bannerSize;
        this.bannerContainer = bannerContainer;

        requestQueue = ImageLoaderHolder.getRequestQueue(context.getApplicationContext());
        refreshScheduler = RetryTimer.getInstance(context);
    }

    /**
     * Bound to the main looper, so requestAd and the listener callbacks run on the UI thread
     * whichever thread called loadAd; only message 0 starts a load.
     */
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0){
                requestAd();
            }
        }
    };

    private void requestAd(){
        // A banner that exists but has not been shown is handed to the listener again instead of
        // making a new request, so calling loadAd before display costs no request.
        if (bannerView != null && !bannerView.hasShown()) {
            if (bannerListener != null) {
                bannerListener.onBannerPrepared(bannerView);
            }
            return;
        }

        if (CysaRelSettings.isCheckPermission) {
            ActionLauncher.requestPhonePermissions(context);
        }

        String url = ImageLoaderHolder.buildUrl(new AdRequestBuilder.Builder(context, adUnitId, appId).setAdType(AdType.BANNER).setBannerSize(bannerSize).setRequestSource("user").setChannelId(channelId).build());
        // An empty URL means the request parameters could not be built; it goes through the normal
        // failure path, so a retry is still scheduled.
        if (TextUtils.isEmpty(url)) {
            onRequestFailed(StatusCode.REQUEST_PARAMS_ERROR);
            return;
        }
        AdRequest adRequest = new AdRequest(url,
                new Response.Listener<AdResponse>() {
                    @Override
                    public void onResponse(AdResponse response) {
                        // The server's refresh interval becomes the delay; an interval of 0 turns
                        // refresh off, because onExposed then schedules nothing.
                        refreshScheduler.setDelay(response.getAdInfo().getRefreshInterval());
                        showBannerView(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        onRequestFailed(ImageLoadException.statusOf(error));
                    }
                });
        // The tag lets destroy() cancel this request with cancelAll(this).
        adRequest.setTag(this);
        requestQueue.add(adRequest);
    }

    private void scheduleLoad(long delay) {
        // Clearing first keeps at most one load pending; for example, loadAd called twice, or an
        // exposure during a pending retry, still yields a single request.
        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(0, delay);
    }

    private void onRequestFailed(StatusCode errorCode) {
        // A null status, which statusOf may return, is reported as UNKNOWN.
        if (errorCode == null) {
            errorCode = StatusCode.UNKNOWN;
        }
        if (bannerListener != null) {
            bannerListener.onBannerPreparedFailed(errorCode.code, errorCode.toString());
        }
        // The retry waits the no-ad or the error delay.
        refreshScheduler.setDelay(errorCode == StatusCode.PRELOAD_NO_AD ? refreshScheduler.getNoAdDelay() : refreshScheduler.getErrorDelay());
        // Example: with an error delay of 0, a failed request reports its code once and loading
        // stops until loadAd is called again.
        if (isRefreshEnabled()) {
            scheduleLoad(refreshScheduler.getDelay());
        }
    }

    private void showBannerView(AdResponse response) {
        // The old banner stays in place until the new one is prepared, then it is destroyed in
        // onBannerPrepared.
        previousBannerView = bannerView;
        bannerView = new AtmosBannerView(context, response.getAdInfo(), bannerSize, new BannerListener() {
            @Override
            public void onBannerClicked() {
                if (bannerListener != null) {
                    bannerListener.onBannerClicked();
                }
            }

            @Override
            public void onBannerPrepared(AtmosBannerView bannerView) {
                // With no container, the app must add the view itself from its onBannerPrepared
                // callback.
                if (bannerContainer != null) {
                    bannerContainer.addView(bannerView);
                }
                if (bannerListener != null) {
                    bannerListener.onBannerPrepared(bannerView);
                }
                if (previousBannerView != null) {
                    previousBannerView.destroy();
                }
            }

            @Override
            public void onBannerPreparedFailed(int errorCode, String errorMsg) {
                if (bannerListener != null) {
                    bannerListener.onBannerPreparedFailed(errorCode, errorMsg);
                }
            }
        });

        bannerView.setExposureListener(new AtmosBannerView.ExposureListener() {
            @Override
            public void onExposed() {
                // The refresh countdown starts when the banner is exposed, not when it loads.
                if (isRefreshEnabled()) {
                    scheduleLoad(refreshScheduler.getDelay());
                }
            }
        });
    }

    private boolean isRefreshEnabled() {
        return refreshScheduler.getDelay() > 0;
    }

    /**
     * BannerView使用完毕后必须销毁释放资源
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        // Cancels any request still in flight, so no response arrives after destroy to build a new
        // view.
        requestQueue.cancelAll(this);
        if (bannerView != null) {
            bannerView.destroy();
        }
        // still there when the new view had not finished preparing
        if (previousBannerView != null) {
            previousBannerView.destroy();
        }
    }

    /**
     * 获取Banner广告
     */
    public void loadAd() {
        // Goes through the handler with zero delay, so it also cancels any pending refresh or
        // retry.
        scheduleLoad(0);
    }

    /**
     * 设置用于展示广告视图的容器
     */
    public void setBannerContainer(ViewGroup bannerContainer) {
        this.bannerContainer = bannerContainer;
    }

    /**
     * 设置广告状态监听
     */
    public void setBannerListener(BannerListener bannerListener) {
        this.bannerListener = bannerListener;
    }

    /**
     * 设置Banner的广告尺寸
     */
    public void setBannerSize(BannerSize bannerSize) {
        this.bannerSize = bannerSize;
    }

    /**
     * 设置推广渠道ID
     */
    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }
}
