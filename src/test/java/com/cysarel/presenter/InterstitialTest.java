/*
 * Robolectric tests of interstitial ads. Each test loads an ad from AdServerStandIn or from a JSON
 * response, presents it, and builds the activity that the presentation started. The test then
 * plays the page by firing onPageFinished, calling the bridge's methods, and answering
 * evaluateJavascript callbacks. Assertions cover the listener's calls, the page loads and the
 * /track reports. RecordingWebView, installed through @Config, records every url and script
 * callback.
 */
package com.cysarel.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.cysarel.AdTestSupport;
import com.cysarel.MultiPlayableAdListener;
import com.cysarel.PlayableInterstitial;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = InterstitialTest.RecordingWebView.class)
public class InterstitialTest {

    private static final String VIDEO = AdServerStandIn.BASE + "page/playable";
    private static final String LANDING = AdServerStandIn.BASE + "page/landing";

    private final Application app = RuntimeEnvironment.getApplication();
    /** Each callback's name, with the error code for the failures. */
    private final List<String> events = new ArrayList<>();
    /**
     * A dynamic proxy logs every callback without implementing each one. When a call has more than
     * one argument, the second one (the error code for the failures) is appended.
     */
    private final MultiPlayableAdListener listener = (MultiPlayableAdListener) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] {MultiPlayableAdListener.class}, (p, m, a) -> {
                String event = a.length > 1 ? m.getName() + " " + a[1] : m.getName();
                System.out.println("interstitial: " + event);
                events.add(event);
                return null;
            });
    private PlayableInterstitial ads;
    private ActivityController<?> screen;

    @Before
    public void setUp() {
        AdTestSupport.server();
        // Each test starts from a fresh load on the shared app.
        ads = PlayableInterstitial.init(app, "app-1");
    }

    @Test
    public void loadsAnAdForAPlacementOrTellsWhyNot() {
        ads.setChannelId("channel-7");
        load("playable-unit");
        assertEquals(List.of("onAdLoaded"), events);
        assertTrue(ads.canPresentAd("playable-unit"));
        // The channel id set on ads goes along with the ad request.
        assertEquals(1, AdTestSupport.hits("channel_id=channel-7"));
        events.clear();
        load("no-such-unit");
        // A unit the server doesn't know fails with 1002 and leaves nothing to present.
        assertEquals(List.of("onAdFailedToLoad 1002"), events);
        assertFalse(ads.canPresentAd("no-such-unit"));
        ads.destroy();
        // destroy() sends a placements report that names the failed unit.
        AdTestSupport.until(() -> reports("placements", "no-such-unit") == 1);
    }

    @Test
    public void playableAdPlaysToItsRewardAndCloses() throws Exception {
        PlayableADActivity a = show("playable-unit", PlayableADActivity.class);
        pageFinished(a, VIDEO);
        // The answer goes to the page's first script call: the orientation. Only after it is the
        // countdown close button shown.
        answer(a, "{\"orientation\":\"PORTRAIT\",\"angle\":0}");
        assertEquals(View.VISIBLE, a.mCountDownCloseButton.getVisibility());
        js(a, "mediationStart");
        js(a, "mediationEnd");
        // A gesture in the page's events makes the screen load the landing page.
        answer(a, "{\"events\":[{\"center\":{\"x\":3,\"y\":4},\"videoTime\":1}]}");
        assertEquals(LANDING, shadowOf(a.mWebview).getLastLoadedUrl());
        pageFinished(a, LANDING);
        js(a, "closeWebView");
        // onAdClosed is expected only once the screen has been torn down, which is why it comes
        // last in the list.
        screen.pause().stop().destroy();
        assertEquals(List.of("onAdOpened", "onVideoStart", "onVideoCompleted", "onRewarded", "onAdClosed"), events);
        // Each step of the first play is reported once with replay_num=0.
        for (String report : new String[] {"present", "video_start", "video_finish", "gesture", "landing_page_open",
                "landing_page_dismiss"}) {
            AdTestSupport.until(() -> reports(report, "replay_num=0") == 1);
        }
    }

    @Test
    public void turningThePhoneKeepsTheAdOnItsScreen() {
        PlayableADActivity a = show("playable-unit", PlayableADActivity.class);
        Configuration turned = new Configuration(a.getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        screen.configurationChange(turned);
        // configurationChange only keeps the same instance if the activity handles the change
        // itself rather than being recreated, and no second onAdOpened follows.
        assertSame(a, screen.get());
        assertEquals(List.of("onAdOpened"), events);
    }

    @Test
    public void webAdUnderACloseCountdownClosesWithoutReward() {
        WebActivity a = show("web-unit", WebActivity.class);
        pageFinished(a, a.mAdsResponse.getVideoUrl());
        // The web ad closes without onAdOpened or a reward, and its screen finishes.
        clickClose(a);
        assertEquals(List.of("onVideoStart", "onAdClosed"), events);
        assertTrue(a.isFinishing());
    }

    @Test
    public void aPageWithACertificateErrorIsNotLoadedWhateverTheUserTaps() {
        WebActivity a = show("web-unit", WebActivity.class);
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // The error's dialog is answered with the positive button, yet the handler is still only
        // told to cancel.
        shadowOf(a.mWebview).getWebViewClient().onReceivedSslError(a.mWebview, handler,
                new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, LANDING));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("cancel"), answers);
    }

    @Test
    public void webAdGivenAsJsonRewardsOnClose() throws Exception {
        // The JSON carries the whole ad. present runs right after the request, with no wait for
        // the server.
        ads.requestCysaRel(new JSONObject().put("placement_id", "json-unit").put("ad_type", "INTERSTITIAL")
                .put("creative_type", "web").put("video_url", AdServerStandIn.BASE + "page/web")
                .put("close_button_delay", 2), listener);
        WebActivity a = present("json-unit", WebActivity.class);
        pageFinished(a, a.mAdsResponse.getVideoUrl());
        clickClose(a);
        // This JSON-given web ad does reward on close, unlike web-unit.
        assertEquals(List.of("onVideoStart", "onRewarded", "onAdClosed"), events);
    }

    @Test
    public void closeDuringTheVideoReportsAForceCloseAndSkipsToTheLandingPage() throws Exception {
        PlayableADActivity a = closeDuringTheVideo();
        // A close during the video asks the page to skip it.
        assertEquals("videoSkip()", shadowOf(a.mWebview).getLastEvaluatedJavascript());
        // Answering false means the page has no animated end card, so mediationEnd goes on to the
        // landing page.
        answer(a, "false");
        js(a, "mediationEnd");
        assertEquals(LANDING, shadowOf(a.mWebview).getLastLoadedUrl());
        assertEquals(List.of("onAdOpened", "onVideoStart"), events);
        // A close during the video is reported as force_close, with the show time.
        AdTestSupport.until(() -> reports("force_close", "showDuration=") == 1);
    }

    @Test
    public void replayPlaysTheVideoAgainWithoutASecondStartOrReward() throws Exception {
        PlayableADActivity a = show("playable-unit", PlayableADActivity.class);
        pageFinished(a, VIDEO);
        js(a, "mediationStart");
        js(a, "mediationEnd");
        pageFinished(a, LANDING);
        // Replaying from the landing page reloads the video url.
        js(a, "landingPageReplay");
        assertEquals(VIDEO, shadowOf(a.mWebview).getLastLoadedUrl());
        pageFinished(a, VIDEO);
        js(a, "mediationStart");
        js(a, "mediationEnd");
        // The replay adds only a second onVideoCompleted: no new onVideoStart or onRewarded.
        assertEquals(List.of("onAdOpened", "onVideoStart", "onVideoCompleted", "onRewarded", "onVideoCompleted"), events);
        // The replay's reports carry replay_num=1.
        AdTestSupport.until(() -> reports("video_start", "replay_num=1") == 1
                && reports("video_finish", "replay_num=1") == 1);
    }

    @Test
    public void nothingLoadedFailsToShow() {
        ads.presentPlayableAd("playable-unit", listener);
        // Nothing was loaded, so the show fails with 1002 and no screen is started.
        assertEquals(List.of("onAdFailedToShow 1002"), events);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void videoThatFailsToLoadFailsTheShow() throws Exception {
        PlayableADActivity a = show("playable-unit", PlayableADActivity.class);
        js(a, "videoDidFailLoading");
        // A video that fails to load fails the show with 1000, after the screen has already
        // opened.
        assertEquals(List.of("onAdOpened", "onAdFailedToShow 1000"), events);
        AdTestSupport.until(() -> reports("video_load_fail", "replay_num=0") == 1);
    }

    @Test
    public void autoloadAsksForTheNextAdOnceOneIsShown() {
        ads.setAutoload(true);
        show("web-unit", WebActivity.class);
        // Showing web-unit with autoload on requests it again and makes it presentable once more.
        AdTestSupport.until(() -> ads.canPresentAd("web-unit"));
        assertEquals(1, AdTestSupport.hits("request_source=autoload"));
    }

    @Test
    public void playableInstallOfADirectDownloadEnqueuesTheClickUrl() throws Exception {
        String track = AdServerStandIn.BASE + "track/";
        // With direct_download set, the install choice is expected to queue the click url with
        // DownloadManager instead of opening it.
        ads.requestCysaRel(new JSONObject().put("placement_id", "dl-unit").put("ad_type", "INTERSTITIAL")
                .put("creative_type", "playable").put("video_url", VIDEO).put("direct_download", true)
                .put("click_url", track + "download")
                .put("video_page_click_urls", new JSONArray().put(track + "video_page_click?u=dl"))
                .put("download_start_urls", new JSONArray().put(track + "download_start?u=dl")), listener);
        PlayableADActivity a = present("dl-unit", PlayableADActivity.class);
        js(a, "goInstallApp");
        DownloadManager.Request request = shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE))
                .getRequest(0);
        assertEquals(Uri.parse(track + "download"), shadowOf(request).getUri());
        assertEquals(List.of("onAdOpened", "onClicked"), events);
        // Both url lists in the JSON are reported on install.
        AdTestSupport.until(() -> reports("download_start", "u=dl") == 1 && reports("video_page_click", "u=dl") == 1);
    }

    @Test
    public void apiAdInstallOpensTheClickUrlInTheBrowserOrTheDeepLinkOnceAnAppTakesIt() throws Exception {
        APIAdActivity a = show("api-unit", APIAdActivity.class);
        // In the first pass only the click url can be resolved, so it opens in the browser. The
        // second pass also makes the deep link resolvable, and that link then wins. Each install
        // counts as a click.
        for (String url : new String[] {a.mAdsResponse.getClickUrl(), "demogame://open"}) {
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)),
                    new ResolveInfo());
            js(a, "onInstallSelected");
            assertEquals(url, shadowOf(a).getNextStartedActivity().getDataString());
        }
        assertEquals(List.of("onClicked", "onClicked"), events);
    }

    @Test
    public void mraidAdFiresItsEventsInOrderAndOpensItsLinks() {
        WebActivity a = show("mraid-unit", WebActivity.class);
        pageFinished(a, a.mAdsResponse.getVideoUrl());
        // After the page finishes, the MRAID state, ready and viewable events are fired in that
        // order.
        assertEquals(List.of(a.mAdsResponse.getVideoUrl(), "javascript:mraid.fireStateChangeEvent(mraid.STATES.DEFAULT)",
                "javascript:mraid.fireReadyEvent()", "javascript:mraid.fireViewableChangeEvent(true)"), web(a).urls);
        shadowOf(a.mWebview).getWebViewClient().shouldOverrideUrlLoading(a.mWebview, "mraid://open?url=" + LANDING);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + LANDING, open.getAction() + " " + open.getDataString());
        AdTestSupport.until(() -> reports("video_page_click", "u=mraid-unit") == 1);
    }

    @Test
    public void skipToTheAnimatedEndCardReportsItAndClosesWithoutAReward() throws Exception {
        PlayableADActivity a = closeDuringTheVideo();
        // The callbacks from closeDuringTheVideo are at index 0 (orientation) and index 1
        // (videoSkip). The end card's two calls then add index 2 and index 3: answer() replies to
        // index 3, and get(2) replies to index 2.
        answer(a, "true"); // videoSkip(), then the end card asks getEvents() and getOrientation()
        answer(a, "");
        web(a).answers.get(2).onReceiveValue("");
        js(a, "mediationEnd");
        js(a, "animatedEndCard");
        clickClose(a);
        // Skipping to the animated end card closes the ad with no onVideoCompleted or onRewarded.
        assertEquals(List.of("onAdOpened", "onVideoStart", "onAdClosed"), events);
        AdTestSupport.until(() -> reports("landing_page_open", "landing_page=animated") == 1
                && reports("gesture", "replay_num=0") == 1 && reports("landing_page_dismiss", "landing_page=animated") == 1);
    }

    /** Keeps every url the screen's WebView loads and every script answer it waits for. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every url in load order, including the javascript: urls the screen runs.
         */
        final List<String> urls = new ArrayList<>();
        /**
         * Callbacks are kept in call order, so a test can answer an earlier script and not only
         * the last.
         */
        final List<ValueCallback<String>> answers = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // super is called first, so ShadowWebView still tracks the last loaded url that the
            // tests assert on.
            super.loadUrl(url);
            urls.add(url);
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> answer) {
            super.evaluateJavascript(script, answer);
            answers.add(answer);
        }
    }

    private static RecordingWebView web(BaseWebActivity a) {
        // This works because @Config installs RecordingWebView as the shadow of every WebView.
        return Shadow.extract(a.mWebview);
    }

    /** Shows the playable ad and taps close while its video plays. */
    private PlayableADActivity closeDuringTheVideo() throws Exception {
        PlayableADActivity a = show("playable-unit", PlayableADActivity.class);
        pageFinished(a, VIDEO);
        // Answers the first script call after the page finishes, so the video can start.
        answer(a, "");
        js(a, "mediationStart");
        clickClose(a);
        return a;
    }

    /** The tracking hits on /track/<path> whose query holds the part. */
    private static long reports(String path, String part) {
        // The hit must start with /track/<path>?; that keeps, for example, "gesture" from matching
        // a longer path.
        return AdServerStandIn.start().hits().stream()
                .filter(h -> h.startsWith("/track/" + path + "?") && h.contains(part)).count();
    }

    private void load(String unit) {
        ads.requestCysaRel(unit, listener);
        // Waits for the first callback, whether the load succeeded or failed.
        AdTestSupport.until(() -> !events.isEmpty());
    }

    /** Loads the unit, presents it and starts the screen it asked for. */
    private <T extends BaseWebActivity> T show(String unit, Class<T> type) {
        load(unit);
        return present(unit, type);
    }

    private <T extends BaseWebActivity> T present(String unit, Class<T> type) {
        // Events are cleared, so each test sees only what happens from presentation on.
        events.clear();
        ads.presentPlayableAd(unit, listener);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() creates, starts and resumes the screen from the intent. The controller is kept
        // so a test can rotate or destroy it later.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        screen = controller;
        return controller.get();
    }

    private static void pageFinished(BaseWebActivity a, String url) {
        shadowOf(a.mWebview).getWebViewClient().onPageFinished(a.mWebview, url);
    }

    /** The page calls the bridge object the screen added: "ZPLAYAds" on the web screens, else "CysaRel". */
    private static void js(BaseWebActivity a, String name) throws Exception {
        Object bridge = shadowOf(a.mWebview).getJavascriptInterface(a instanceof WebActivity ? "ZPLAYAds" : "CysaRel");
        Method method = bridge.getClass().getMethod(name);
        // getMethod finds only public methods. setAccessible still lets invoke reach one declared
        // in a class that is not itself public.
        method.setAccessible(true);
        method.invoke(bridge);
    }

    /** The answer of the page's last evaluateJavascript call. */
    private static void answer(BaseWebActivity a, String value) {
        shadowOf(a.mWebview).getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    }

    /** Waits out the countdown, then taps the close button's click area. */
    private static void clickClose(BaseWebActivity a) {
        // The 10 s covers the close countdown; child 2 of the close button is the part that takes
        // the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        a.mCountDownCloseButton.getChildAt(2).performClick();
    }
}
