package com.cysarel.nativead;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.cysarel.entity.AdResponse;
import com.cysarel.report.ReportSender;
import com.cysarel.util.AdLogger;
import com.cysarel.util.BitmapLoader;

public class NativeAd {

    private AdResponse adResponse;
    private NativeAdRender adRender;
    private ImpressionTracker impressionTracker;
    private boolean impressed;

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
        impressionTracker.track(adView);
    }

    /**
     * An express ad shows itself: add the returned view to your layout.
     */
    public View getAdView(Context context) {
        TextView adView = new TextView(context);
        BitmapLoader.setTextSafely(adView, adResponse.getTitle());
        impressionTracker.track(adView);
        return adView;
    }

    public void notifyImpressed(View view) {
        if (!impressed) {
            impressed = true;
            ReportSender.send(view.getContext(), adResponse.getImpressionUrls(), null);
        }
    }

    public void notifyDisappear(View view) {
        AdLogger.debug("NativeAd", "ad view disappeared: " + adResponse.getAdXid());
    }
}
