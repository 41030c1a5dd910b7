/*
 * Shows a playable ad in the inherited web view: launch picks an activity class from the cached
 * response for a tag, onCreate loads the video page, and onPageFinished starts it through
 * JavaScript calls and sets up the close and install buttons. The page calls back through the JS
 * bridge for start, end, clicks, replay and close, and each callback's work runs on the UI thread,
 * where it updates the shared flags isReplay, normalLandingPageIsShowing and
 * animatedLandingPageIsShowing. Those flags decide which report a click or close sends and whether
 * closing skips to a landing page or finishes. Success is sent at most once via hasRewarded, and
 * onDestroy sends the close status only if no earlier path has.
 */
package com.cysarel.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;

import com.cysarel.AdStatusReporter;
import com.cysarel.constants.StatusCode;
import com.cysarel.entity.AdCache;
import com.cysarel.entity.AdResponse;
import com.cysarel.util.ActionLauncher;
import com.cysarel.util.AdLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayableADActivity extends BaseWebActivity {
    private static final String TAG = "PlayableADActivity";
    private static final int INVALID_VALUE = -1;

    /**
     * Main-looper handler for delayed work; its pending callbacks are cleared in onDestroy so none
     * run after the activity is gone.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts replays requested by the page and is exposed to the base class through
     * getCurrentReplayCount.
     */
    private int replayCount;
    /**
     * Set on the first replay; afterwards the close button appears without a countdown and the
     * video-start status is not sent again.
     */
    boolean isReplay;
    private boolean hasSendAdCloseEvent;
    private boolean hasRewarded;
    private long videoStartTimestamp;
    /**
     * These two flags tell which landing page is on screen; they select the "rigid" or "animated"
     * label for click and dismiss reports, and replay clears both.
     */
    boolean normalLandingPageIsShowing;
    boolean animatedLandingPageIsShowing;
    /**
     * True between onResume and onPause; resumeGame does nothing while it is false.
     */
    private boolean isActive;
    /**
     * Set when the close button forces a skip so the page's own end callbacks are ignored; a new
     * video start clears it.
     */
    private boolean shouldSkipAnimatedEndCardCallback;

    /**
     * Returns without starting anything if no response is cached for the tag. Playable ads open
     * this activity, API ads open APIAdActivity and any other ad opens WebActivity. A non-activity
     * context needs FLAG_ACTIVITY_NEW_TASK to start an activity. Only the tag is passed as an
     * extra.
     */
    public synchronized static void launch(final Context context, final String tag) {
        AdResponse adResponse = AdCache.getInstance().getAdResponse(tag);
        if (adResponse == null) {
            AdLogger.error(TAG, "error: not cached the tag");
            return;
        }

        Intent intent;
        if (adResponse.isPlayableAd()) {
            intent = new Intent(context, PlayableADActivity.class);
        } else if (adResponse.isApiAd()) {
            intent = new Intent(context, APIAdActivity.class);
        } else {
            intent = new Intent(context, WebActivity.class);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_PARC, tag);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    int getCurrentReplayCount() {
        return replayCount;
    }

    @Override
    Pair<Object, String> getJavascriptInterfaceAndName() {
        return new Pair<Object, String>(new PlayableAdJsBridge(), "CysaRel");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locks portrait orientation before any page loads.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Before M the load waits 500 ms on the main handler; from M onward it happens at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            loadVideo();
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadVideo();
                }
            }, 500);
        }
        // Opened status and the present report are sent right away, not when the page finishes
        // loading.
        AdStatusReporter.getInstance().notifyStatus(mTag, StatusCode.PRESENT_AD_OPENED);
        reportAdPresent();
    }

    private void loadVideo() {
        mLoadingView.setVisibility(View.VISIBLE);
        if (TextUtils.isEmpty(mAdsResponse.getLocalVideoPath())) {
            mWebview.loadUrl(mAdsResponse.getVideoUrl());
        } else {
            mWebview.loadUrl("file://" + mAdsResponse.getLocalVideoPath());
        }
    }

    /**
     * Handles two page kinds, the video page and the rigid landing page; any other URL does
     * nothing here.
     */
    @Override
    void onPageFinished(final String url) {
        if (isVideoPageUrl(url)) {
            // Start time for getVideoDuration, reset each time the video page finishes loading,
            // including after a replay.
            videoStartTimestamp = System.currentTimeMillis();
            mWebview.setVisibility(View.VISIBLE);
            mLoadingView.setVisibility(View.GONE);
            // The JavaScript calls run in order: version info first, then startAd.
            mWebview.loadUrl("javascript:setAndroidVersion('" + ActionLauncher.getOsVersion() + "')");
            mWebview.loadUrl("javascript:setSdkVersionNumber('2.6.0')");
            mWebview.loadUrl("javascript:startAd()");

            // A close countdown takes precedence over closeButtonDelay, and with neither a
            // countdown nor a non-negative delay no close button is set up here. On replay
            // showCloseButton(false) is used instead of a countdown.
            if (mAdsResponse.hasCloseCountDown()) {
                if (!isReplay) {
                    showCountDownButton(mAdsResponse.getCloseCountDown());
                } else {
                    showCloseButton(false);
                }
            } else {
                if (mAdsResponse.getCloseButtonDelay() >= 0) {
                    if (!isReplay) {
                        showCountDownButton(mAdsResponse.getCloseButtonDelay());
                    } else {
                        showCloseButton(false);
                    }
                }
            }

            // The delay is in seconds, so 3 becomes 3000 ms; zero or negative means the page is
            // never told to show its install button.
            if (mAdsResponse.getInstallButtonDelay() > 0) {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mWebview.loadUrl("javascript:showInstallButton()");
                    }
                }, mAdsResponse.getInstallButtonDelay() * 1000);
            }
        } else if (isNormalLandingPageUrl(url)) {
            // normal landing page
            hideCloseButton();
            // Marks the rigid landing page so later clicks and closes use the "rigid" label.
            normalLandingPageIsShowing = true;
            mWebview.loadUrl("javascript:setSdkVersionNumber('2.6.0')");
            // The replay button is shown only when the response enables replay.
            if (mAdsResponse.isReplayEnabled()){
                mWebview.loadUrl("javascript:showReplayBtn()");
            }

        }
    }

    /**
     * Sets the countdown value, then on KitKat and later asks the page for getOrientation() before
     * showing the close button, so videoOrientation and videoAngle are set first. A result that
     * fails to parse leaves both unchanged and still shows the button. Before KitKat the button
     * shows at once because evaluateJavascript is unavailable.
     */
    private void showCountDownButton(final int countDownNumber) {
        mCountDownCloseButton.setCount(countDownNumber);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebview.evaluateJavascript("getOrientation()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    handleValue(value);
                }

                private void handleValue(final String value) {
                    AdLogger.debug(TAG, "onReceiveValue: " + value);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(value);
                                // Missing keys give an empty orientation and an angle of 0.
                                videoOrientation = jsonObject.optString("orientation", "");
                                videoAngle = jsonObject.optInt("angle", 0);
                            } catch (Exception e) {
                                AdLogger.debug(TAG, "getOrientation parse error");
                            }
                            showCloseButton(true);
                        }
                    });
                }
            });
        } else {
            showCloseButton(true);
        }
    }

    /**
     * Seconds since the video page last finished loading; for example, 12500 ms elapsed gives
     * 12.5.
     */
    float getVideoDuration() {
        return (System.currentTimeMillis() - videoStartTimestamp) / 1000f;
    }

    /**
     * Methods the page calls by name through the JavaScript interface. They run on a WebView
     * background thread, so their work is posted to the UI thread with runOnUiThread.
     */
    private class PlayableAdJsBridge {
        @JavascriptInterface
        public void MediapageClick() {
            AdLogger.debug(TAG, "MediapageClick: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionInstall();
                }
            });
        }

        @JavascriptInterface
        public void MediapageClose() {
            AdLogger.debug(TAG, "MediapageClose: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Delegates to the bridge's closeWebView, which reports and finishes.
                    PlayableAdJsBridge.this.closeWebView();
                }
            });
        }

        @JavascriptInterface
        public void landingPageReplay() {
            AdLogger.debug(TAG, "replay: from landingPageReplay");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // replay() queues its state reset on the UI thread, and that reset runs before
                    // the reloaded page reaches onPageFinished, so that load sees isReplay set.
                    replay();
                    loadVideo();
                }
            });
        }

        @JavascriptInterface
        public void closeWebView() {
            AdLogger.debug(TAG, "closeWebView: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The report follows what is on screen: rigid landing page, animated landing
                    // page, or, with neither, a forced close carrying the video time so far.
                    if (normalLandingPageIsShowing) {
                        reportLandingPageDismissed("rigid");
                    } else {
                        if (animatedLandingPageIsShowing) {
                            reportLandingPageDismissed("animated");
                        } else {
                            reportForceClose(getVideoDuration());
                        }
                    }
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void goInstallApp() {
            AdLogger.debug(TAG, "goInstallApp: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionInstall();
                }
            });
        }

        @JavascriptInterface
        public void replay() {
            AdLogger.debug(TAG, "replay: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Clearing both landing-page flags makes later clicks and closes count against
                    // the video again.
                    replayCount++;
                    normalLandingPageIsShowing = false;
                    animatedLandingPageIsShowing = false;
                    // The countdown close button is hidden only when there is neither a positive
                    // countdown nor a non-negative close delay.
                    if (mAdsResponse.getCloseCountDown() > 0
                            || mAdsResponse.getCloseButtonDelay() >= 0) {
                        // keep the countdown close button
                    } else {
                        mCountDownCloseButton.setVisibility(View.GONE);
                    }
                    isReplay = true;
                }
            });
        }

        @JavascriptInterface
        public void videoDidFailLoading() {
            AdLogger.debug(TAG, "videoDidFailLoading: ");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A load failure is reported, sends UNKNOWN status and closes the activity.
                    reportVideoLoadFailed();
                    AdStatusReporter.getInstance().notifyStatus(mTag, StatusCode.UNKNOWN);
                    finish();
                }
            });
        }

        @JavascriptInterface
        public void mediationStart() {
            AdLogger.debug(TAG, "mediationStart: ");
            // Written on the bridge thread before posting, so a new video start re-enables the end
            // callbacks.
            shouldSkipAnimatedEndCardCallback = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The start status goes out only on the first play; the start report is sent
                    // on every play.
                    if (!isReplay) {
                        AdStatusReporter.getInstance().notifyStatus(mTag, StatusCode.PRESENT_VIDEO_START);
                    }
                    reportVideoStart();
                }
            });
        }

        @JavascriptInterface
        public void mediationEnd() {
            AdLogger.debug(TAG, "mediationEnd: ");
            // Ignored after a forced skip, because the skip path opens the landing page itself.
            if (shouldSkipAnimatedEndCardCallback) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Finishing the video counts as success, sent once by notifyAdRewarded, then
                    // moves to the rigid landing page, or closes if there is none.
                    AdStatusReporter.getInstance().notifyStatus(mTag, StatusCode.PRESENT_VIDEO_FINISHED);
                    reportVideoFinished();
                    notifyAdRewarded();
                    openLandingPage();
                }
            });
        }

        @JavascriptInterface
        public void animatedEndCard() {
            AdLogger.debug(TAG, "animatedEndCard: ");
            if (shouldSkipAnimatedEndCardCallback) {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same finish and success steps as mediationEnd, but the page shows its
                    // animated end card instead of a landing page being loaded.
                    AdStatusReporter.getInstance().notifyStatus(mTag, StatusCode.PRESENT_VIDEO_FINISHED);
                    reportVideoFinished();
                    notifyAdRewarded();
                    animatedLandingPageDidShow();
                }
            });
        }

    }

    /**
     * Picks the click report from what is on screen, then starts the install and sends the
     * install-click status.
     */
    private void actionInstall() {
        if (normalLandingPageIsShowing) {
            reportLandingPageClicked("rigid");
        } else {
            if (!animatedLandingPageIsShowing) {
                reportVideoPageClicked();
            } else {
                reportLandingPageClicked("animated");
            }
        }

        startInstall();
        AdStatusReporter.getInstance().notifyStatus(mTag, StatusCode.PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED);
    }

    /**
     * Marks the animated landing page, sends the gestures, shows the close button with a count of
     * 0 and reports the page opened.
     */
    private void animatedLandingPageDidShow() {
        animatedLandingPageIsShowing = true;
        reportGestures();
        showCountDownButton(0);
        reportLandingPageOpened("animated");
    }

    /**
     * A local landing page path wins over the remote URL; with neither, the ad counts as closed
     * and the activity finishes. Gestures are read before the page is replaced.
     */
    private void openLandingPage() {
        AdLogger.debug(TAG, "openLandingPage: ");
        if (!TextUtils.isEmpty(mAdsResponse.getLandingPageUrl())
                || !TextUtils.isEmpty(mAdsResponse.getLocalLandingPagePath())) {
            reportGestures();
            if (TextUtils.isEmpty(mAdsResponse.getLocalLandingPagePath())) {
                mWebview.loadUrl(mAdsResponse.getLandingPageUrl());
            } else {
                mWebview.loadUrl("file://" + mAdsResponse.getLocalLandingPagePath());
            }
            reportLandingPageOpened("rigid");
        } else {
            notifyAdClosed();
            finish();
        }
    }

    /**
     * Runs when close is pressed during the video: reports a forced close, then asks the page to
     * skip via videoSkip(). A result of true means the page shows an animated end card; anything
     * else loads the rigid landing page. Before KitKat it goes straight to the rigid page.
     */
    private void notifyOpenLandingPage() {
        reportForceClose(getVideoDuration());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            openLandingPage();
        } else {
            // Set before the skip so end callbacks the page fires while skipping are ignored.
            shouldSkipAnimatedEndCardCallback = true;
            mWebview.evaluateJavascript("videoSkip()", new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    handleValue(value);
                }

                private void handleValue(final String value) {
                    AdLogger.debug(TAG, "evaluateJavascript: videoSkip() = " + value);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Boolean.valueOf is true only for the text "true", ignoring case;
                            // "null" or any other result falls through to the rigid page.
                            if (Boolean.valueOf(value)) {
                                animatedLandingPageIsShowing = true;
                                animatedLandingPageDidShow();
                            } else {
                                openLandingPage();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * The flag tells onDestroy the close status was already sent.
     */
    private void notifyAdClosed() {
        hasSendAdCloseEvent = true;
        AdStatusReporter.getInstance().notifyStatus(mTag, StatusCode.PRESENT_AD_CLOSED);
    }

    /**
     * Sends success at most once, even if both end callbacks fire or a replayed video finishes
     * again.
     */
    private void notifyAdRewarded() {
        if (hasRewarded) {
            return;
        }
        AdStatusReporter.getInstance().notifyStatus(mTag, StatusCode.PRESENT_SUCCESSFUL);
        hasRewarded = true;
    }

    /**
     * Builds a centered frame holding the largest 16:9 box that fits the screen, used as the close
     * button's parent. Portrait 1080x2400 is taller than 16:9, so width stays 1080 and height
     * becomes 1920; portrait 1200x1600 is not, so height stays 1600 and width becomes 900.
     */
    @Override
    protected FrameLayout getCloseButtonParentFrameView() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float widthPixels = metrics.widthPixels;
        float heightPixels = metrics.heightPixels;
        float validWidth;
        float validHeight;
        if (heightPixels > widthPixels) {
            //vertical
            if (heightPixels / widthPixels > (16 / 9f)) {
                // use 16:9
                validWidth = widthPixels;
                validHeight = validWidth * (16f / 9f);
            } else {
                // use heightPixels
                validHeight = heightPixels;
                validWidth = validHeight / (16f / 9f);
            }
        } else {
            //horizontal
            if (widthPixels / heightPixels > (16 / 9f)) {
                // use 16:9
                validHeight = heightPixels;
                validWidth = validHeight * (16f / 9f);
            } else {
                // use widthPixels
                validWidth = widthPixels;
                validHeight = validWidth / (16f / 9f);
            }
        }

        FrameLayout frameLayout = new FrameLayout(this);
        // Sizes are truncated to whole pixels.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) validWidth, (int) validHeight);
        layoutParams.gravity = Gravity.CENTER;
        frameLayout.setLayoutParams(layoutParams);
        return frameLayout;
    }

    /**
     * On either landing page close ends the ad; during the video it goes to notifyOpenLandingPage
     * instead of finishing.
     */
    @Override
    void onCloseButtonClicked() {
        if (normalLandingPageIsShowing) {
            notifyAdClosed();
            reportLandingPageDismissed("rigid");
            finish();
        } else {
            if (animatedLandingPageIsShowing) {
                notifyAdClosed();
                reportLandingPageDismissed("animated");
                finish();
            } else {
                notifyOpenLandingPage();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // With no ad response there is nothing to report, so the method returns here.
        if (mAdsResponse == null) {
            return;
        }

        if (!hasSendAdCloseEvent) {
            notifyAdClosed();
        }
        // Drops pending delayed video loads and install-button calls.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mAdsResponse == null) {
            return;
        }

        isActive = false;
        pauseGame();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mAdsResponse == null) {
            return;
        }

        isActive = true;
        resumeGame();
    }

    private void pauseGame() {
        // Pauses both the page's video audio and its background music element.
        mWebview.loadUrl("javascript:pauseVideoAudio()");
        mWebview.loadUrl("javascript:$('#bgMusicPlayer').get(0).pause()");
    }

    private void resumeGame() {
        // Skips the resume calls unless the activity is active.
        if (!isActive) {
            return;
        }

        mWebview.loadUrl("javascript:resumeVideoAudio()");
        mWebview.loadUrl("javascript:$('#bgMusicPlayer').get(0).play()");
    }

    @Override
    boolean currentUrlCanBack(String url) {
        return !TextUtils.equals(url, mAdsResponse.getLandingPageUrl())
                && !TextUtils.equals(url, "file://" + mAdsResponse.getLocalLandingPagePath())
                && !TextUtils.equals(url, mAdsResponse.getVideoUrl())
                && !TextUtils.equals(url, "file://" + mAdsResponse.getLocalVideoPath());
    }

    /**
     * Reads the page's getEvents() result and reports it as one string: "x,y,t:" then x,y,time:
     * per event. One event at center 10,20 with video time 1.5 gives "x,y,t:10.0,20.0,1.5:". A
     * missing value becomes -1.0, and a parse failure appends -1,-1,-1: after any events already
     * added. Nothing is reported before KitKat.
     */
    private void reportGestures() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return;
        }

        mWebview.evaluateJavascript("getEvents()", new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String value) {
                handleValue(value);
            }

            private void handleValue(final String value) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        StringBuilder gesture = new StringBuilder();
                        gesture.append("x,y,t:");

                        try {
                            JSONObject json = new JSONObject(value);
                            JSONArray jsonArray = json.getJSONArray("events");
                            int size = jsonArray.length();
                            for (int i = 0; i < size; i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                JSONObject center = jsonObject.optJSONObject("center");
                                double x = center.optDouble("x", INVALID_VALUE);
                                double y = center.optDouble("y", INVALID_VALUE);
                                double time = jsonObject.optDouble("videoTime", INVALID_VALUE);
                                gesture.append(x)
                                        .append(",")
                                        .append(y)
                                        .append(",")
                                        .append(time)
                                        .append(":");
                            }

                        } catch (Exception e) {
                            gesture.append(INVALID_VALUE)
                                    .append(",")
                                    .append(INVALID_VALUE)
                                    .append(",")
                                    .append(INVALID_VALUE)
                                    .append(":");
                        }

                        reportGestureData(gesture.toString());
                    }
                });
            }
        });
    }
}
