package com.cysarel.presenter;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cysarel.AdStatusReporter;
import com.cysarel.constants.StatusCode;
import com.cysarel.util.ActionLauncher;
import com.cysarel.util.AdLogger;

public class WebActivity extends BaseWebActivity {
    private static final String TAG = "WebActivity";

    /**
     * Set by notifyAdClosed so onDestroy does not send the close a second time.
     */
    private boolean hasSendAdCloseEvent;

    @Override
    Pair<Object, String> getJavascriptInterfaceAndName() {
        return new Pair<Object, String>(new WebAdJsBridge(), "ZPLAYAds");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mLoadingView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(mAdsResponse.getLocalVideoPath())) {
            mWebview.loadUrl(mAdsResponse.getVideoUrl());
        } else {
            mWebview.loadUrl("file://" + mAdsResponse.getLocalVideoPath());
        }
        reportAdPresent();
    }

    @Override
    void onPageFinished(String url) {
        mLoadingView.setVisibility(View.GONE);
        mWebview.setVisibility(View.VISIBLE);
        showCloseButton(true);
        // The video-start status is sent on every page finish.
        AdStatusReporter.getInstance().notifyStatus(mTag, StatusCode.PRESENT_VIDEO_START);
        if (mAdsResponse.isMraid()) {
            mWebview.loadUrl("javascript:mraid.fireStateChangeEvent(mraid.STATES.DEFAULT)");
            mWebview.loadUrl("javascript:mraid.fireReadyEvent()");
            mWebview.loadUrl("javascript:mraid.fireViewableChangeEvent(true)");
        }
    }

    @Override
    void onCloseButtonClicked() {
        // With a close countdown the close is plain; without one the ad counts as success first.
        // Both paths send the close status.
        if (mAdsResponse.hasCloseCountDown()) {
            notifyAdClosed();
        } else {
            notifyAdRewarded();
        }
        reportLandingPageDismissed(null);
        finish();
    }

    private void actionInstall() {
        reportVideoPageClicked();

        startInstall();
        AdStatusReporter.getInstance().notifyStatus(mTag, StatusCode.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
    }

    private void notifyAdRewarded() {
        AdStatusReporter.getInstance().notifyStatus(mTag, StatusCode.PRESENT_SUCCESSFUL);
        notifyAdClosed();
    }

    private void notifyAdClosed() {
        hasSendAdCloseEvent = true;
        AdStatusReporter.getInstance().notifyStatus(mTag, StatusCode.PRESENT_AD_CLOSED);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!hasSendAdCloseEvent) {
            reportLandingPageDismissed(null);
            notifyAdClosed();
        }
    }

    @Override
    void handleMraidCommand(WebView view, String command) {
        AdLogger.debug(TAG, "handleMraidCommand: " + command);

        // Only open commands are handled; any other command is just logged.
        if (command.startsWith("mraid://open")) {
            handleMraidOpen(command);
        } else {
            AdLogger.warn(TAG, "Mraid command: " + command);
        }
    }

    private void handleMraidOpen(String command) {
        try {
            AdLogger.debug(TAG, "handleMraidOpen: " + command);
            // Removing the prefix leaves the target; a command without the prefix is passed
            // unchanged. If opening throws, the error is logged and the click is not reported.
            ActionLauncher.openUrl(WebActivity.this, command.replace("mraid://open?url=", ""));
            reportVideoPageClicked();
        } catch (Exception e) {
            AdLogger.logException(TAG, "handleMraidOpen: ", e);
        }
    }

    private class WebAdJsBridge {
        @JavascriptInterface
        public void onInstallSelected() {
            // Bridge calls arrive off the UI thread, so the click work is posted there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionInstall();
                }
            });
        }
    }
}
