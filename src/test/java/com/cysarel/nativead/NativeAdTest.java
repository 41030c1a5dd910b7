/*
 * Robolectric tests of native and express ads. They load an ad from AdServerStandIn, put its view
 * on the activity's content, and wait for the impression, click and image requests to reach the
 * server. Native ads are drawn by the app's renderer and express ads by the SDK. Results land in
 * one list: the NativeAd on success, the Integer error code on failure. ImpressionTracker's
 * visibility states are tested on their own.
 */
package com.cysarel.nativead;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cysarel.AdTestSupport;
import com.cysarel.PlayableNativeAd;
import com.cysarel.PlayableNativeExpressAd;
import com.cysarel.constants.StatusCode;
import com.cysarel.util.BitmapLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import adserver.AdServerStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    /**
     * The activity is built per test instance, so each test gets a fresh screen and package
     * manager.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        AdTestSupport.server();
    }

    private final NativeAdLoader.NativeAdListener listener = new NativeAdLoader.NativeAdListener() {
        @Override
        public void onNativeAdLoaded(NativeAd nativeAd) {
            results.add(nativeAd);
        }

        @Override
        public void onNativeAdFailed(int code, String msg) {
            results.add(code);
        }
    };

    /**
     * Returns the first result, which is a NativeAd or an Integer error code.
     */
    private Object load(NativeAdLoader loader) {
        loader.loadAd(listener);
        AdTestSupport.until(() -> !results.isEmpty());
        return results.get(0);
    }

    /** Clicks the view: the click is reported and the ad's link opens in the browser. */
    private void click(View view, String unit) {
        // Registering a ResolveInfo makes the VIEW intent for the landing page resolvable in
        // Robolectric's package manager. The click can then start the browser activity that the
        // next line checks.
        String link = AdServerStandIn.BASE + "page/landing";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)),
                new ResolveInfo());
        view.performClick();
        assertEquals(link, shadowOf(activity).getNextStartedActivity().getDataString());
        AdTestSupport.until(() -> AdTestSupport.hits("click?u=" + unit) == 1);
    }

    /**
     * The view is 200 px wide and added to android.R.id.content, so it is attached and laid out on
     * the next looper pass.
     */
    private void show(View view, int height) {
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view, new FrameLayout.LayoutParams(200, height));
    }

    @Test
    public void nativeAdIsDrawnByTheAppRendererAndItsImpressionReported() {
        PlayableNativeAd loader = new PlayableNativeAd(activity, "app-id", "native-unit");
        // The renderer fills the three child views, in the order the test built them, from the
        // ad's fields.
        loader.setAdRender((adView, ad) -> {
            ViewGroup views = (ViewGroup) adView;
            BitmapLoader.setTextSafely((TextView) views.getChildAt(0), ad.getTitle());
            BitmapLoader.setImageFromUrl((ImageView) views.getChildAt(1), ad.getImageUrl());
            BitmapLoader.setBackgroundFromUrl(views.getChildAt(2), ad.getButtonImageUrl());
            BitmapLoader.setTextSafely((TextView) views.getChildAt(2), ad.getButtonText());
        });
        NativeAd nativeAd = (NativeAd) load(loader);
        LinearLayout adView = new LinearLayout(activity);
        adView.addView(new TextView(activity));
        adView.addView(new ImageView(activity));
        adView.addView(new TextView(activity));
        nativeAd.bindView(adView);
        // The impression is only expected once the bound view is on screen.
        show(adView, 100);
        AdTestSupport.until(() -> AdTestSupport.hits("impression?u=native-unit") == 1);
        assertEquals("Demo Game", ((TextView) adView.getChildAt(0)).getText().toString());
        assertEquals("Install", ((TextView) adView.getChildAt(2)).getText().toString());
        click(adView, "native-unit");
    }

    @Test
    public void expressAdDrawsItselfAndReportsItsImpressionAndClick() {
        NativeAd nativeAd = (NativeAd) load(new PlayableNativeExpressAd(activity, "express-unit", "app-id"));
        ViewGroup adView = (ViewGroup) nativeAd.getAdView(activity);
        show(adView, 100);
        // Besides the impression, the express view fetches its icon and its image, and each fetch
        // carries the unit in its url.
        AdTestSupport.until(() -> AdTestSupport.hits("impression?u=express-unit") == 1
                && AdTestSupport.hits("icon.png?u=express-unit") == 1 && AdTestSupport.hits("image.png?u=express-unit") == 1);
        // The express view builds its own five children: the title at 1, the description at 2 and
        // the button at 4.
        assertEquals(5, adView.getChildCount());
        assertEquals("Demo Game", ((TextView) adView.getChildAt(1)).getText().toString());
        assertEquals("Play the demo game", ((TextView) adView.getChildAt(2)).getText().toString());
        assertEquals("Install", ((TextView) adView.getChildAt(4)).getText().toString());
        click(adView.getChildAt(4), "express-unit");
    }

    @Test
    public void payloadOfAnotherTypeFailsWithKeyError() {
        // express-unit is served as an express ad and native-unit as a native one, so asking the
        // express loader for native-unit fails with KEY_ERROR.
        assertEquals(StatusCode.KEY_ERROR.code, load(new PlayableNativeExpressAd(activity, "native-unit", "app-id")));
    }

    @Test
    public void loadWithoutRendererThrows() {
        new PlayableNativeAd(activity, "app-id", "native-unit").loadAd(listener);
        // The condition never holds, so only the RuntimeException raised on the main looper can
        // end the wait. A timeout would end in an AssertionError instead, which assertThrows would
        // not accept.
        RuntimeException e = assertThrows(RuntimeException.class, () -> AdTestSupport.until(() -> false));
        assertEquals("Native Ad needs set up NativeAdRender.", e.getMessage());
    }

    @Test
    public void trackerTellsShownThenGone() {
        List<Integer> states = new ArrayList<>();
        ImpressionTracker tracker = new ImpressionTracker(activity);
        tracker.setImpressionListener((view, state) -> states.add(state));
        View view = new View(activity);
        tracker.track(view);
        show(view, 100);
        // At 100 px tall the view is fully shown: state 2.
        AdTestSupport.until(() -> states.equals(Arrays.asList(2)));
        // Taller than the screen: at most half of it is visible.
        view.setLayoutParams(new FrameLayout.LayoutParams(200, 10000));
        AdTestSupport.until(() -> states.equals(Arrays.asList(2, 3)));
    }

    @Test
    public void impressionIsReportedOnce() throws InterruptedException {
        NativeAd nativeAd = (NativeAd) load(new PlayableNativeExpressAd(activity, "express-unit", "app-id"));
        View adView = new View(activity);
        // The second call must not send a second report.
        nativeAd.notifyImpressed(adView);
        nativeAd.notifyImpressed(adView);
        AdTestSupport.until(() -> AdTestSupport.hits("impression?u=express-unit") > 0);
        // Waits a little longer, so a second report, had one been sent, would be counted.
        Thread.sleep(300);
        assertEquals(1, AdTestSupport.hits("impression?u=express-unit"));
    }
}
