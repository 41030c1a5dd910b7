/*
 * A banner ad view. It renders the ad's HTML in a WebView inside an AdContainer, sizes it from the
 * BannerSize, and sends impression, click and install reports through ReportSender. When the page
 * finishes loading, `bannerListener.onBannerPrepared` gets this view. The first VISIBLE report
 * from the container marks the banner shown and sends the impression once, and every VISIBLE
 * report notifies `exposureListener`. The page's script calls `onInstallSelected` through the
 * "ZPLAYAds" bridge. That reports a click with the last touch-up position in dp and starts the
 * download on the main thread. `destroy` drops pending posts, destroys the WebView and detaches
 * the view.
 */
package com.cysarel.presenter.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.cysarel.BannerListener;
import com.cysarel.entity.BannerAd;
import com.cysarel.entity.BannerSize;
import com.cysarel.report.ReportSender;
import com.cysarel.util.ActionLauncher;
import com.cysarel.util.web.AdWebView;

import java.util.HashMap;

public class AtmosBannerView extends AdContainer {

    private WebView webView;
    private BannerListener bannerListener;
    private BannerAd adInfo;

    /**
     * Bound to the main looper so listener calls and download launches made from the JavaScript
     * bridge thread run on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set on the first VISIBLE report and never cleared.
     */
    private boolean shown;
    /**
     * Keeps the impression URLs to a single send per instance.
     */
    private boolean exposureReported;
    private ExposureListener exposureListener;
    /**
     * This view's own density, used only to turn click pixels into dp. The constructor sizes the
     * WebView from the system display metrics instead.
     */
    private float density = getResources().getDisplayMetrics().density;
    /**
     * Position of the latest touch release in pixels, relative to this view.
     */
    private float clickX;
    private float clickY;

    public AtmosBannerView(Context context, BannerAd adInfo, BannerSize size, BannerListener listener) {
        super(context);
        this.adInfo = adInfo;
        webView = new AdWebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(this, "ZPLAYAds");
        webView.setWebViewClient(new BannerWebViewClient());
        // Only VISIBLE reports matter. INVISIBLE and GONE leave `shown` and the impression state
        // unchanged.
        this.listener = new VisibilityListener() {
            @Override
            public void onVisibilityChanged(int windowVisibility) {
                if (windowVisibility == View.VISIBLE) {
                    shown = true;
                    reportExposure();
                    if (exposureListener != null) {
                        exposureListener.onExposed();
                    }
                }
            }
        };

        bannerListener = listener;
        // Page load is asynchronous. `onBannerPrepared` comes later from
        // `BannerWebViewClient.onPageFinished`.
        webView.loadDataWithBaseURL(null, adInfo.getHtml(), "text/html", "utf-8", null);

        // Sizes come in dp times density. For example, at density 2.0 the default is 640x100 px
        // and 728x90 gives 1456x180 px. SMART_BANNER spans the full screen width and is 90 dp tall
        // on tablets, 50 dp on portrait phones and 32 dp on landscape phones; a 1080x1920 phone at
        // density 3 gets 1080x150 px.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        float density = metrics.density;
        float width;
        float height;
        switch (size) {
            case BANNER_728x90:
                width = 728 * density;
                height = density * 90;
                break;
            case SMART_BANNER:
                width = metrics.widthPixels;
                if (ActionLauncher.isTablet()) {
                    height = density * 90;
                } else {
                    if (metrics.heightPixels > metrics.widthPixels) {
                        height = density * 50;
                    } else {
                        height = density * 32;
                    }
                }
                break;
            default:
                width = density * 320;
                height = density * 50;
        }

        // The float-to-int casts truncate, and the WebView is centred in the container.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) width, (int) height, Gravity.CENTER);
        addView(webView, params);
    }

    private void reportExposure() {
        if (exposureReported) {
            return;
        }

        // The impression is sent first, then flagged, so a failing send throws before the flag is
        // set.
        ReportSender.send(getContext(), adInfo.getImpressionUrls(), null);
        exposureReported = true;
    }

    private void reportClick() {
        HashMap<String, String> params = new HashMap<>();
        // Coordinates are sent in dp as float strings. For example, a release at 300 px on a
        // density-2.0 screen sends "150.0".
        params.put("click_x", String.valueOf(clickX / density));
        params.put("click_y", String.valueOf(clickY / density));
        ReportSender.send(getContext(), adInfo.getClickUrls(), params);
    }

    private void reportInstall() {
        ReportSender.send(getContext(), adInfo.getInstallUrls(), null);
    }

    /**
     * Pending posts are removed first, so a queued click callback or download never runs against
     * the destroyed WebView.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        webView.destroy();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        exposureListener = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Each release is recorded before the event is passed on, and `reportClick` uses whatever
        // position was recorded last.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            clickX = ev.getX();
            clickY = ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    public boolean hasShown() {
        return shown;
    }

    /**
     * WebView calls bridge methods off the main thread. The click callback and the download are
     * posted to the main queue in that order, so the click callback runs first. `reportClick` runs
     * directly on the bridge thread.
     */
    @JavascriptInterface
    public void onInstallSelected() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bannerListener != null) {
                    bannerListener.onBannerClicked();
                }
            }
        });

        reportClick();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // An install is reported only when the tracked download returns true. The plain
                // queued download never reports an install.
                if (adInfo.isTrackedDownload()) {
                    if (ActionLauncher.downloadWithTracking(getContext(), adInfo.getTargetUrl(), adInfo.getPackageName(), adInfo.getTrackingUrl())) {
                        reportInstall();
                    }
                } else {
                    ActionLauncher.enqueueDownload(getContext(), adInfo.getTargetUrl(), adInfo.getAppName());
                }
            }
        });
    }

    public void setExposureListener(ExposureListener exposureListener) {
        this.exposureListener = exposureListener;
    }

    public interface ExposureListener {
        void onExposed();
    }

    private class BannerWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            if (bannerListener != null) {
                bannerListener.onBannerPrepared(AtmosBannerView.this);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            ActionLauncher.openInSystemBrowser(view.getContext(), url);
            return true;
        }
    }

}
