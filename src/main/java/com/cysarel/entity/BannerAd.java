/*
 * Reads the banner fields of an ad's JSON with opt methods, so a missing key reads as "", 0, false
 * or an empty list.
 */
package com.cysarel.entity;

import org.json.JSONObject;

import java.util.List;

/**
 * The banner's part of the server's "ad" object.
 */
public class BannerAd {

    private final JSONObject ad;

    BannerAd(JSONObject ad) {
        this.ad = ad;
    }

    public String getHtml() {
        return ad.optString("html");
    }

    /**
     * In milliseconds; the server sends seconds, 0 turns refresh off.
     */
    public long getRefreshInterval() {
        // For example, 30 gives 30000. A missing key reads as 0, which leaves refresh off.
        return ad.optLong("refresh_interval") * 1000;
    }

    public List<String> getImpressionUrls() {
        // Uses the same "impression_urls" key that AdResponse reads for native ads.
        return AdResponse.list(ad, "impression_urls");
    }

    public List<String> getClickUrls() {
        return AdResponse.list(ad, "click_urls");
    }

    public List<String> getInstallUrls() {
        return AdResponse.list(ad, "install_urls");
    }

    public boolean isTrackedDownload() {
        return ad.optBoolean("tracked_download");
    }

    public String getTargetUrl() {
        return ad.optString("target_url");
    }

    public String getPackageName() {
        return ad.optString("package_name");
    }

    public String getAppName() {
        return ad.optString("app_name");
    }

    /**
     * Reads the plural "tracking_urls" key and returns all its urls.
     */
    public List<String> getTrackingUrl() {
        return AdResponse.list(ad, "tracking_urls");
    }
}
