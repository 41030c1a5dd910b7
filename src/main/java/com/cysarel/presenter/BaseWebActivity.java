/*
 * Hosts an ad in a full-screen WebView. onCreate uses the tag from the launching Intent to fetch
 * the ad's tracker and response from AdCache, and finishes early when either is missing. Otherwise
 * it builds a black FrameLayout holding an initially invisible WebView, a centred progress spinner
 * and a countdown close button. The nested WebViewClient routes each navigation: non-regular URLs
 * open a privacy page, mraid URLs go to handleMraidCommand, the ad's own video or landing page
 * URLs load in place, and anything else opens in the system browser. Subclasses supply the
 * JavaScript bridge, page-finished handling and close handling, and call the report methods, which
 * add the replay count to every pingback.
 */
package com.cysarel.presenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cysarel.AdStatusReporter;
import com.cysarel.report.ReportSender;
import com.cysarel.util.ActionLauncher;
import com.cysarel.util.AdLogger;
import com.cysarel.util.RetryTimer;
import com.cysarel.util.UrlUtils;
import com.cysarel.util.web.AdWebView;
import com.cysarel.constants.StatusCode;
import com.cysarel.entity.AdCache;
import com.cysarel.entity.AdResponse;
import com.cysarel.entity.AdTracker;

import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

abstract class BaseWebActivity extends Activity {

    private static final String TAG = "BaseWebActivity";
    /**
     * Intent extra key whose string value is the tag getAdContent uses to look up the AdTracker in
     * AdCache.
     */
    static final String EXTRA_PARC = "extra_parc";
    /**
     * Compared by CountDownCloseButton.computePlacement; a portrait orientation keeps the close
     * button unrotated whatever the video angle.
     */
    static final String STYLE_PORTRAIT = "PORTRAIT";
    static final String STYLE_LANDSCAPE = "LANDSCAPE";

    /**
     * Created in addWebView and destroyed in onDestroy. It starts INVISIBLE, and nothing in this
     * class makes it visible again.
     */
    WebView mWebview;
    /**
     * First holds the tag read from EXTRA_PARC, then is replaced by the tracker's own tag once a
     * response is found.
     */
    String mTag;
    AdResponse mAdsResponse;
    FrameLayout rootView;
    FrameLayout closeButtonParent;
    /**
     * Created by addCloseButton during onCreate. hideCloseButton and showCloseButton dereference
     * it, so they only work after onCreate has passed the null-response check.
     */
    CountDownCloseButton mCountDownCloseButton;
    /**
     * Set as a side effect of getAdContent; it may still be null when onCreate finishes early.
     */
    private AdTracker mAdTracker;
    /**
     * Spinner added by addProgressBar; onBackPressed lets the user leave only while it is visible.
     */
    View mLoadingView;
    /**
     * Display density, used to turn the spinner's 25dp size into pixels.
     */
    private float density;
    /**
     * Passed together with videoAngle to CountDownCloseButton.applyLayout each time
     * showCloseButton runs; neither is assigned in this class.
     */
    String videoOrientation;
    int videoAngle; // 视频的角度
    /**
     * Set by onReceivedError to whether the error description contains ERR_ACCESS_DENIED. Any
     * later error that has a description overwrites it, so an unrelated error clears it again.
     */
    private boolean webviewHasAccessError;

    /**
     * Holds the activity through a WeakReference so the WebView's client does not keep a finished
     * activity alive; each callback bails out once the reference is cleared.
     */
    private static class AdWebViewClient extends WebViewClient {

        private WeakReference<BaseWebActivity> activityRef;

        AdWebViewClient(BaseWebActivity baseWebActivity) {
            activityRef = new WeakReference<>(baseWebActivity);
        }

        /**
         * Request-based overload. Every branch returns true, so the WebView never navigates by
         * itself, and a page only loads through the explicit loadUrl below.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            String url = String.valueOf(request.getUrl());
            // The privacy check comes first and does its own activity lookup and null check.
            if (handlePrivacyUrl(url)) {
                return true;
            }
            BaseWebActivity activity = activityRef.get();
            AdLogger.debug(TAG, "shouldOverrideUrlLoading: " + activity);
            // With the activity gone, the navigation is swallowed instead of being loaded.
            if (activity == null) {
                return true;
            }

            // Compares the parsed scheme exactly, while the String overload below matches any URL
            // that merely starts with "mraid".
            if (TextUtils.equals(request.getUrl().getScheme(), "mraid")) {
                activity.handleMraidCommand(view, request.getUrl().toString());
                return true;
            }
            // Only the ad's own video page or landing page, in local file or remote form, is
            // loaded into this WebView; everything else leaves the app.
            if (activity.isVideoPageUrl(request.getUrl().toString())
                    || activity.isNormalLandingPageUrl(request.getUrl().toString())) {
                activity.mWebview.loadUrl(request.getUrl().toString());
                return true;
            }

            ActionLauncher.openInSystemBrowser(activity, request.getUrl().toString());
            return true;
        }

        /**
         * Legacy String overload. It follows the request variant step for step, so both API paths
         * route a URL the same way.
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            if (handlePrivacyUrl(url)) {
                return true;
            }
            BaseWebActivity activity = activityRef.get();
            AdLogger.debug(TAG, "shouldOverrideUrlLoading: " + activity);
            if (activity == null) {
                return true;
            }
            if (url.startsWith("mraid")) {
                activity.handleMraidCommand(view, url);
                return true;
            }
            if (activity.isVideoPageUrl(url) || activity.isNormalLandingPageUrl(url)) {
                activity.mWebview.loadUrl(url);
                return true;
            }
            ActionLauncher.openInSystemBrowser(activity, url);
            return true;
        }

        /**
         * Returns true only when it consumed the URL: a URL that UrlUtils does not treat as
         * regular opens as a privacy page. With the activity gone it returns false, and the
         * caller's own null check then swallows the navigation.
         */
        private boolean handlePrivacyUrl(String url) {
            if (UrlUtils.isRegularUrl(url)) {
                return false;
            }
            BaseWebActivity activity = activityRef.get();
            AdLogger.debug(TAG, "handlePrivacyUrl: " + activity);
            if (activity == null) {
                return false;
            }
            ActionLauncher.openPrivacyPage(activity, url);
            return true;
        }



        /**
         * Forwards to the abstract onPageFinished so the subclass can react to the loaded URL.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            BaseWebActivity activity = activityRef.get();
            AdLogger.debug(TAG, "onPageFinished: " + activity);
            if (activity == null) {
                return;
            }
            activity.onPageFinished(url);
        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request,
                                    WebResourceError error) {
            super.onReceivedError(view, request, error);

            BaseWebActivity activity = activityRef.get();

            AdLogger.debug(TAG, "onReceivedError: " + error + "; activity: " + activity);
            if (activity == null) {
                return;
            }

            // getDescription is only read on API 23 and above; on older versions the flag keeps
            // its previous value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (error.getDescription() != null) {
                    activity.webviewHasAccessError =
                            error.getDescription().toString().contains("ERR_ACCESS_DENIED");
                }
            }
        }

        /**
         * Shows a dialog naming the certificate problem. Both buttons call handler.cancel, so the
         * page is never loaded over a failing certificate.
         */
        @SuppressLint("NewApi")
        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
            BaseWebActivity activity = activityRef.get();

            AdLogger.debug(TAG, "onReceivedSslError: " + error + "; activity: " + activity);
            if (activity == null) {
                return;
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String message = "SSL Certificate error.";
            // Unlisted primary errors keep the generic text; for example SSL_EXPIRED yields "The
            // certificate has expired. The page can't be shown."
            switch (error.getPrimaryError()) {
                case SslError.SSL_UNTRUSTED:
                    message = "The certificate authority is not trusted.";
                    break;
                case SslError.SSL_EXPIRED:
                    message = "The certificate has expired.";
                    break;
                case SslError.SSL_IDMISMATCH:
                    message = "The certificate Hostname mismatch.";
                    break;
                case SslError.SSL_NOTYETVALID:
                    message = "The certificate is not yet valid.";
                    break;
                default:
                    break;
            }

            message += " The page can't be shown.";

            builder.setTitle("SSL Certificate Error");
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            final AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Returning true marks the console message as handled, which keeps it out of the default log.
     * It returns false only when AdLogger debugging is on.
     */
    private static class AdWebChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            super.onConsoleMessage(consoleMessage);
            return !AdLogger.debugEnabled;
        }
    }

    /**
     * The order matters. getAdContent fills mTag and mAdTracker, and the tracker is used only
     * after the null check. The WebView is added before the spinner so the spinner draws above it,
     * and the close button is added last so it sits on top of both.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        density = getResources().getDisplayMetrics().density;
        mAdsResponse = getAdContent();
        // When no response is found, the failure is reported with whatever tag the intent carried,
        // and the activity closes before any view is built.
        if (mAdsResponse == null) {
            AdStatusReporter.getInstance().notifyFailure(mTag, StatusCode.UNKNOWN);
            finish();
            return;
        }
        // Tracker state update after a successful lookup, before mTag is replaced with the
        // tracker's tag.
        mAdTracker.setState(18);
        mTag = mAdTracker.getTag();
        // Remote debugging of WebView content follows AdLogger.debugEnabled; the call exists from
        // API 19.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                AdLogger.debug(TAG, "web contents debugging enable");
                WebView.setWebContentsDebuggingEnabled(AdLogger.debugEnabled);
            } catch (IllegalArgumentException e) {
                AdLogger.error(TAG, "setWebContentsDebuggingEnabled(true) : ", e);
            }
        }

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        rootView = new FrameLayout(this);
        rootView.setBackgroundColor(Color.BLACK);
        rootView.setLayoutParams(params);
        addWebView(rootView);
        addProgressBar(rootView);
        // A subclass may supply a container for the close button. The button is placed in that
        // container first, and then the container is added to rootView.
        closeButtonParent = getCloseButtonParentFrameView();
        if (closeButtonParent == null) {
            addCloseButton(rootView);
        } else {
            addCloseButton(closeButtonParent);
            rootView.addView(closeButtonParent);
        }
        setContentView(rootView, params);
        // Subclass hook that runs after setContentView, so every view already exists.
        onCreated();
    }

    /**
     * By default mraid: URLs are ignored; the client still returns true, so they never load.
     */
    void handleMraidCommand(WebView view, String url) {
        // do nothing
    }

    abstract void onPageFinished(String url);

    /**
     * Detaches the close button and any container from their parents, then adds them again. It
     * asks getCloseButtonParentFrameView anew, so a subclass can give a different container for
     * the new configuration. Without the removals, addView would throw because a view can have
     * only one parent. It returns at once when onCreate never built the button.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mCountDownCloseButton == null) {
            return;
        }

        if (closeButtonParent != null && closeButtonParent.getParent() instanceof ViewGroup) {
            ((ViewGroup) closeButtonParent.getParent()).removeView(closeButtonParent);
        }
        if (mCountDownCloseButton.getParent() instanceof ViewGroup) {
            ((ViewGroup) mCountDownCloseButton.getParent()).removeView(mCountDownCloseButton);
        }
        closeButtonParent = getCloseButtonParentFrameView();
        if (closeButtonParent == null) {
            rootView.addView(mCountDownCloseButton);
        } else {
            closeButtonParent.addView(mCountDownCloseButton);
            rootView.addView(closeButtonParent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mWebview is null when onCreate finished before building views.
        if (mWebview != null) {
            mWebview.destroy();
        }
    }

    /**
     * Back closes the activity only while the spinner is visible or after an access-denied load
     * error; in every other case the press is swallowed.
     */
    @Override
    public void onBackPressed() {
        if (mLoadingView.getVisibility() == View.VISIBLE || webviewHasAccessError) {
            super.onBackPressed();
        }
    }

    private void addProgressBar(ViewGroup parent) {
        mLoadingView = new ProgressBar(this);
        // The spinner is 25dp square; at density 3.0 that is 75 pixels.
        int wh = (int) (25 * density);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(wh, wh);
        params.gravity = Gravity.CENTER;
        parent.addView(mLoadingView, params);
    }

    /**
     * JavaScript is enabled, and from API 17 media may play without a user gesture. The subclass's
     * bridge object is registered under its chosen name before the clients are attached.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void addWebView(ViewGroup parent) {
        mWebview = new AdWebView(this);
        mWebview.setVisibility(View.INVISIBLE);
        WebSettings webSettings = mWebview.getSettings();
        webSettings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }
        Pair<Object, String> javascriptInterface = getJavascriptInterfaceAndName();
        mWebview.addJavascriptInterface(javascriptInterface.first, javascriptInterface.second);
        mWebview.setWebViewClient(new AdWebViewClient(this));
        mWebview.setWebChromeClient(new AdWebChromeClient());

        parent.addView(mWebview);
        // Hands the WebView's default user agent string to the RetryTimer singleton.
        RetryTimer.getInstance(this).setUserAgent(mWebview.getSettings().getUserAgentString());
    }

    /**
     * Must return a non-null pair: first is the object exposed to page scripts, second is the
     * global name it gets.
     */
    abstract Pair<Object, String> getJavascriptInterfaceAndName();

    protected void onCreated() {
    }

    /**
     * Returning the default null puts the close button directly into rootView.
     */
    protected FrameLayout getCloseButtonParentFrameView() {
        return null;
    }

    abstract void onCloseButtonClicked();

    /**
     * Requires mCountDownCloseButton, which onCreate creates.
     */
    void hideCloseButton() {
        mCountDownCloseButton.setVisibility(View.GONE);
    }

    /**
     * Layout is recomputed from videoOrientation and videoAngle on every call. With
     * shouldCountdown the countdown runs from the configured count; otherwise the close image
     * shows at once.
     */
    void showCloseButton(boolean shouldCountdown) {
        mCountDownCloseButton.applyLayout(videoOrientation, videoAngle);
        if (shouldCountdown) {
            mCountDownCloseButton.show();
        } else {
            mCountDownCloseButton.showCloseImage();
        }
    }

    private void addCloseButton(ViewGroup parent) {
        // The button starts GONE until showCloseButton reveals it. Its count is the response's
        // close countdown when it has one, else the close button delay.
        mCountDownCloseButton = new CountDownCloseButton(this, mAdsResponse.getAdConfig().getCloseButtonConfig());
        mCountDownCloseButton.setVisibility(View.GONE);
        mCountDownCloseButton.setCloseClickedListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseButtonClicked();
            }
        });
        if (mAdsResponse.hasCloseCountDown()) {
            mCountDownCloseButton.setCount(mAdsResponse.getCloseCountDown());
        } else {
            mCountDownCloseButton.setCount(mAdsResponse.getCloseButtonDelay());
        }

        parent.addView(mCountDownCloseButton);
    }


    /**
     * Fills mTag and mAdTracker as side effects. It returns null when there is no intent, no
     * tracker for the tag, or no response on the tracker; in the last two cases it first calls
     * AdTracker.notifyState with the possibly null tracker.
     */
    private AdResponse getAdContent() {
        Intent in = getIntent();
        if (in == null) {
            return null;
        }
        mTag = in.getStringExtra(EXTRA_PARC);
        mAdTracker = AdCache.getInstance().getTracker(mTag);
        if (mAdTracker == null || mAdTracker.getResponse() == null) {
            AdTracker.notifyState(mAdTracker, 0);
            return null;
        }
        return mAdTracker.getResponse();
    }

    private void reportDownloadStart() {
        reportWithReplayQuery(mAdsResponse.getDownloadStartUrls());
    }

    private void reportWithReplayQuery(List<String> pingbacks) {
        reportWithReplayQuery(pingbacks, null);
    }

    /**
     * Every pingback gets replay_num from getCurrentReplayCount plus at most one extra key. For
     * example, reportForceClose(4.5f) sends replay_num=0 and showDuration=4.5 unless a subclass
     * overrides the replay count.
     */
    private void reportWithReplayQuery(List<String> pingbacks, Map.Entry<String, String> extraQuery) {
        Map<String, String> query = new HashMap<>(1);
        query.put("replay_num", String.valueOf(getCurrentReplayCount()));
        if (extraQuery != null) {
            query.put(extraQuery.getKey(), extraQuery.getValue());
        }
        ReportSender.send(this, pingbacks, query);
    }

    /**
     * A null or empty page URL is sent as an empty landing_page value rather than being left out.
     */
    private void reportWithReplayQueryAndLandingPageQuery(List<String> pingbacks, String pageUrl) {
        String url = TextUtils.isEmpty(pageUrl) ? "" : pageUrl;
        Map<String, String> query = new HashMap<>(2);
        query.put("replay_num", String.valueOf(getCurrentReplayCount()));
        query.put("landing_page", url);
        ReportSender.send(this, pingbacks, query);
    }

    /**
     * Sends a single pingback to the URL the response builds from the gesture data.
     */
    void reportGestureData(String gestureData) {
        reportWithReplayQuery(Collections.singletonList(mAdsResponse.getGestureReportUrl(gestureData)));
    }

    void reportForceClose(float duration) {
        Map.Entry<String, String> durationQuery = new AbstractMap.SimpleEntry<>("showDuration", String.valueOf(duration));
        reportWithReplayQuery(Collections.singletonList(mAdsResponse.getForceCloseUrl()), durationQuery);
    }

    void reportAdPresent() {
        reportWithReplayQuery(mAdsResponse.getPresentUrls());
    }

    void reportVideoPageClicked() {
        reportWithReplayQuery(mAdsResponse.getVideoPageClickUrls());
    }

    void reportVideoLoadFailed() {
        reportWithReplayQuery(mAdsResponse.getVideoLoadFailUrls());
    }

    void reportVideoFinished() {
        reportWithReplayQuery(mAdsResponse.getVideoFinishUrls());
    }

    void reportVideoStart() {
        reportWithReplayQuery(mAdsResponse.getVideoStartUrls());
    }

    void reportLandingPageOpened(String url) {
        reportWithReplayQueryAndLandingPageQuery(mAdsResponse.getLandingPageOpenUrls(), url);
    }

    void reportLandingPageDismissed(String url) {
        reportWithReplayQueryAndLandingPageQuery(mAdsResponse.getLandingPageDismissUrls(), url);
    }

    void reportLandingPageClicked(String url) {
        reportWithReplayQueryAndLandingPageQuery(mAdsResponse.getLandingPageClickUrls(), url);
    }

    boolean isNormalLandingPageUrl(String url) {
        return !TextUtils.isEmpty(url)
                && (TextUtils.equals(url, "file://" + mAdsResponse.getLocalLandingPagePath())
                || TextUtils.equals(url, mAdsResponse.getLandingPageUrl()));
    }

    /**
     * Same exact matching as isNormalLandingPageUrl, but against the local video file and the
     * video URL.
     */
    boolean isVideoPageUrl(String url) {
        return !TextUtils.isEmpty(url)
                && (TextUtils.equals(url, "file://" + mAdsResponse.getLocalVideoPath())
                || TextUtils.equals(url, mAdsResponse.getVideoUrl()));
    }

    /**
     * @param url 当前位置
     * @return true表示当前页支持返回，false相反
     */
    boolean currentUrlCanBack(String url) {
        return false;
    }

    /**
     * Default replay count, so every report sends replay_num=0 unless a subclass overrides this.
     */
    int getCurrentReplayCount() {
        return 0;
    }

    /**
     * Direct-download ads enqueue the click URL as a download and report download start only when
     * enqueueDownload does not return -1. Other ads try the deep link with the click URL, and fall
     * back to the system browser when openDeepLink returns false.
     */
    void startInstall() {
        if (mAdsResponse.isDirectDownload()) {
            if (ActionLauncher.enqueueDownload(this, mAdsResponse.getClickUrl(),
                    mAdsResponse.getAppName()) != -1) {
                reportDownloadStart();
            } else {
                Toast.makeText(this, "Download app failed", Toast.LENGTH_SHORT).show();
            }
        } else {
            if (!ActionLauncher.openDeepLink(this, mAdsResponse.getDeepLinkUrl(),
                    mAdsResponse.getClickUrl())) {
                ActionLauncher.openInSystemBrowser(this, mAdsResponse.getClickUrl());
            }
        }
    }

}
