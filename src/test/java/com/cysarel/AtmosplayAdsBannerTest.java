/*
 * Robolectric tests of the banner. They load it against AdServerStandIn and check the request's
 * parameters, the listener calls, the impression, click, install and download reports, and the
 * refresh and retry timing. A test plays the page's part itself, by calling onPageFinished or the
 * page's JavaScript interface, and moves time forward with the paused main looper. tearDown clears
 * the static settings the tests change.
 */
package com.cysarel;

import static com.cysarel.AdTestSupport.hits;
import static com.cysarel.AdTestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.cysarel.cache.StringCache;
import com.cysarel.constants.StatusCode;
import com.cysarel.entity.BannerSize;
import com.cysarel.entity.GDPRStatus;
import com.cysarel.presenter.widget.AtmosBannerView;
import com.cysarel.util.RetryTimer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import adserver.AdServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AtmosplayAdsBannerTest {

    /**
     * Each listener callback name in order, with the error code and message appended for failures.
     */
    private final List<String> calls = new ArrayList<>();
    private AdServerStandIn server;
    private Activity activity;
    private FrameLayout container;
    private AtmosplayAdsBanner banner;

    @Before
    public void setUp() {
        server = AdTestSupport.server();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        container = new FrameLayout(activity);
        activity.setContentView(container);
    }

    /**
     * CysaRelSettings is static, so a consent or permission setting left over from one test would
     * leak into the next test's requests.
     */
    @After
    public void tearDown() {
        if (banner != null) {
            banner.destroy();
        }
        CysaRelSettings.setGDPRConsent(null);
        CysaRelSettings.enableAutoRequestPermissions(false);
    }

    /**
     * This uses the 320x50 size and channel-1, which the first test expects to find in the
     * request.
     */
    private void load(String adUnitId) {
        banner = new AtmosplayAdsBanner(activity, adUnitId, "app-1", BannerSize.BANNER_320x50, container);
        banner.setChannelId("channel-1");
        banner.setBannerListener(new BannerListener() {
            @Override
            public void onBannerClicked() {
                record("onBannerClicked");
            }

            @Override
            public void onBannerPrepared(AtmosBannerView bannerView) {
                record("onBannerPrepared");
            }

            @Override
            public void onBannerPreparedFailed(int errorCode, String errorMsg) {
                record("onBannerPreparedFailed " + errorCode + " " + errorMsg);
            }
        });
        banner.loadAd();
    }

    private void record(String call) {
        System.out.println("banner: " + call);
        calls.add(call);
    }

    /** Loads banner-unit and plays the page's part: the page has finished loading. */
    private WebView showBanner() {
        load("banner-unit");
        until(() -> ReflectionHelpers.getField(banner, "bannerView") != null);
        AtmosBannerView view = ReflectionHelpers.getField(banner, "bannerView");
        WebView webView = (WebView) view.getChildAt(0);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, null);
        assertEquals(view, container.getChildAt(0));
        return webView;
    }

    /**
     * Advancing the paused main looper's clock runs any delayed task that falls due, such as a
     * refresh or a retry.
     */
    private void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets anything already started reach the server and the listener. */
    private void settle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loadAdShowsTheBannerReportsItsImpressionOnceAndRefreshesAfterTheServersInterval() throws Exception {
        showBanner();
        // The first hit is the ad request; the loop checks it carries each builder parameter and
        // device fact.
        String request = server.hits().get(0);
        for (String part : Arrays.asList("/ad?ad_unit_id=banner-unit", "app_id=app-1", "ad_type=BANNER", "banner_size=BANNER_320x50",
                "channel_id=channel-1", "gdpr=UNKNOWN", "os_version=" + Build.VERSION.RELEASE, "model=" + Build.MODEL)) {
            assertTrue(request + " has " + part, request.contains(part));
        }
        assertEquals(Arrays.asList("onBannerPrepared"), calls);

        // laid out, then its window shows (Robolectric leaves windows GONE), twice
        idleFor(100);
        container.getChildAt(0).dispatchWindowVisibilityChanged(View.VISIBLE);
        container.getChildAt(0).dispatchWindowVisibilityChanged(View.VISIBLE);
        until(() -> hits("/track/impression?u=banner-unit") == 1);
        AtmosBannerView shown = (AtmosBannerView) container.getChildAt(0);
        // Status 1 once the banner is laid out and its window is shown.
        assertEquals(1, shown.getCurrentStatus());
        // Scrolling by 25 px takes half of the 50-high banner above the container. The next
        // visibility check then gives status 0, while the impression count stays at 1.
        container.scrollTo(0, 25); // half of it above the content area
        shown.dispatchWindowVisibilityChanged(View.VISIBLE);
        assertEquals(0, shown.getCurrentStatus());
        // The default refresh delay in RetryTimer is 30000 ms. At 29 s after showing, only the
        // first /ad request exists; the second comes after 1 s more.
        idleFor(29_000);
        settle();
        assertEquals(1, hits("/ad?"));
        idleFor(1_000);
        until(() -> hits("/ad?") == 2);
        assertEquals(1, hits("/track/impression"));
    }

    @Test
    public void failuresAreReportedAndRetriedAfterTheNoAdOrTheErrorDelay() throws Exception {
        // RetryTimer is a process-wide singleton, so the delay set here applies to this banner
        // too.
        RetryTimer timer = RetryTimer.getInstance(activity);
        timer.setDelay(0); // refresh off
        load("banner-empty");
        until(() -> calls.size() == 1);
        // banner-unit loaded in the first test, so banner-empty is the unit that comes back
        // without an ad.
        assertEquals("onBannerPreparedFailed " + StatusCode.PRELOAD_NO_AD.code + " no ad", calls.get(0));

        // The retry is pointed at an address the test expects to fail, so the next request ends
        // with UNKNOWN instead of another no-ad.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData.putString("com.cysarel.AD_SERVER", "http://127.0.0.1:9/");
        // after a no-ad the retry waits the no-ad delay, after an error the error delay
        for (long delay : new long[]{timer.getNoAdDelay(), timer.getErrorDelay()}) {
            int failures = calls.size();
            idleFor(delay - 1);
            settle();
            assertEquals(failures, calls.size());
            idleFor(1);
            until(() -> calls.size() == failures + 1);
        }
        assertEquals("onBannerPreparedFailed " + StatusCode.UNKNOWN.code + " unknown error", calls.get(1));
    }

    @Test
    public void clickReportsWhereItWasDownloadsWithTrackingAndReportsTheInstall() {
        WebView webView = showBanner();
        float density = activity.getResources().getDisplayMetrics().density;
        // The touch is given in pixels at 64 by 32 density-independent units. The click report
        // must carry 64.0 and 32.0, so it is expected in those units, not in pixels.
        container.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 64 * density, 32 * density, 0));
        ((AtmosBannerView) shadowOf(webView).getJavascriptInterface("ZPLAYAds")).onInstallSelected();

        until(() -> hits("/track/install?u=banner-unit") == 1);
        until(() -> hits("/track/click?u=banner-unit") == 1);
        // The product is 1 only if each coordinate appears in exactly one hit.
        assertEquals(1, hits("click_x=64.0") * hits("click_y=32.0"));
        assertEquals(Arrays.asList("onBannerPrepared", "onBannerClicked"), calls);
        // The install choice is expected to queue a DownloadManager request for the ad's download
        // url.
        DownloadManager.Request download = shadowOf(activity.getSystemService(DownloadManager.class)).getRequest(0);
        assertEquals(AdServerStandIn.BASE + "track/download?u=banner-unit", shadowOf(download).getUri().toString());
        // The follow-up reports for the finished download and the install are kept in StringCache
        // under key "0".
        assertEquals(Arrays.asList(AdServerStandIn.BASE + "track/download_finished?u=banner-unit", AdServerStandIn.BASE + "track/installed?u=banner-unit"),
                StringCache.getInstance(activity).getList("0"));
    }

    @Test
    public void requestCarriesTheGdprConsentAndPermissionsAreAskedWhenEnabled() {
        CysaRelSettings.setGDPRConsent(GDPRStatus.NON_PERSONALIZED);
        CysaRelSettings.enableAutoRequestPermissions(true);
        load("banner-unit");
        until(() -> hits("/ad?") == 1);

        assertTrue(server.hits().get(0).contains("gdpr=NON_PERSONALIZED"));
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Auto-request puts both permissions in a single request, in this order.
        assertEquals(Arrays.asList("android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE"),
                Arrays.asList(asked.requestedPermissions));
    }

    @Test
    public void stringCacheListsRoundTripAndAMissingKeyOrAnEmptyListReadsAsNoItem() {
        StringCache cache = StringCache.getInstance(activity);
        cache.putList("41", Arrays.asList("http://a/1", "http://b/2?x=1"));
        assertEquals(Arrays.asList("http://a/1", "http://b/2?x=1"), cache.getList("41"));
        assertEquals(Collections.emptyList(), cache.getList("42"));
        cache.putList("43", Collections.emptyList());
        assertEquals(Collections.emptyList(), cache.getList("43"));
    }
}
