/*
 * Ties one native ad to a view. The view is either the app's own, drawn by a NativeAdRender
 * through bindView, or one built here through getAdView. Both paths then make the whole view
 * clickable and hand it to the ImpressionTracker. A click sends the click tracking urls and opens
 * the click url in the system browser. notifyImpressed sends the impression urls only the first
 * time it is called.
 */
package com.cysarel.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.cysarel.entity.AdResponse;
import com.cysarel.report.ReportSender;
import com.cysarel.util.ActionLauncher;
import com.cysarel.util.AdLogger;
import com.cysarel.util.BitmapLoader;

public class NativeAd {

    private AdResponse adResponse;
    /**
     * Null when built with the two-argument constructor. That suits getAdView, the path that draws
     * without a renderer.
     */
    private NativeAdRender adRender;
    private ImpressionTracker impressionTracker;
    /**
     * Set by the first notifyImpressed call and never cleared, so impressions are reported once
     * per NativeAd.
     */
    private boolean impressed;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both calls use the view's context, so one listener serves both the button and the
            // whole ad view.
            ReportSender.send(view.getContext(), adResponse.getClickUrls(), null);
            ActionLauncher.openInSystemBrowser(view.getContext(), adResponse.getClickUrl());
        }
    };

    public NativeAd(AdResponse adResponse, NativeAdRender adRender, ImpressionTracker impressionTracker) {
        this.adResponse = adResponse;
        this.adRender = adRender;
        this.impressionTracker = impressionTracker;
    }

    public NativeAd(AdResponse adResponse, ImpressionTracker impressionTracker) {
        this(adResponse, null, impressionTracker);
    }

    /**
     * The app's renderer draws the ad into the app's view, which is then watched for the impression.
     */
    public void bindView(View adView) {
        adRender.renderAdView(adView, adResponse);
        watch(adView);
    }

    /**
     * An express ad shows itself: add the returned view to your layout. Icon, title, description,
     * image, the video when there is one, and the button, one under the other.
     */
    public View getAdView(Context context) {
        LinearLayout adView = new LinearLayout(context);
        adView.setOrientation(LinearLayout.VERTICAL);
        ImageView icon = new ImageView(context);
        BitmapLoader.setImageFromUrl(icon, adResponse.getIconUrl());
        adView.addView(icon);
        TextView title = new TextView(context);
        BitmapLoader.setTextSafely(title, adResponse.getTitle());
        adView.addView(title);
        TextView description = new TextView(context);
        BitmapLoader.setTextSafely(description, adResponse.getDescription());
        adView.addView(description);
        ImageView image = new ImageView(context);
        BitmapLoader.setImageFromUrl(image, adResponse.getImageUrl());
        adView.addView(image);
        // The video view is added only when the ad has a video url. The other five views are
        // always added, even when their values are empty.
        if (!TextUtils.isEmpty(adResponse.getVideoUrl())) {
            VideoView video = new VideoView(context);
            BitmapLoader.setVideoSource(video, adResponse.getVideoUrl());
            adView.addView(video);
        }
        Button button = new Button(context);
        BitmapLoader.setTextSafely(button, adResponse.getButtonText());
        BitmapLoader.setBackgroundFromUrl(button, adResponse.getButtonImageUrl());
        // The button shares the click listener with the container. A tap on the button is handled
        // by the button, so the click is reported once.
        button.setOnClickListener(clickListener);
        adView.addView(button);
        // Watching starts before the view is attached. The tracker's pre-draw check first runs
        // when the app adds the view and it is drawn.
        watch(adView);
        return adView;
    }

    /**
     * Watches the view for the impression; a click on it reports the click and opens the ad's link.
     */
    private void watch(View adView) {
        adView.setOnClickListener(clickListener);
        impressionTracker.track(adView);
    }

    public void notifyImpressed(View view) {
        if (!impressed) {
            impressed = true;
            ReportSender.send(view.getContext(), adResponse.getImpressionUrls(), null);
        }
    }

    public void notifyDisappear(View view) {
        // Only logs the ad xid, which is null unless setAdXid was called.
        AdLogger.debug("NativeAd", "ad view disappeared: " + adResponse.getAdXid());
    }
}
