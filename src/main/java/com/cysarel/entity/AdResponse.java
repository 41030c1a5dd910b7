/*
 * Reads one ad's fields on demand from its JSON object. Only the ad type is parsed up front, and
 * the ad xid is held outside the JSON. Getters use JSONObject's opt methods, so a missing key
 * gives "", 0, false or an empty list instead of an exception. List getters build a new list on
 * every call through list. The creative type string decides playable, api and mraid, while the
 * parsed AdType decides native and native express.
 */
package com.cysarel.entity;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One ad as the server's "ad" object describes it (keys are the getters' names in snake case).
 */
public class AdResponse {

    private final JSONObject ad;
    private final AdType adType;
    /**
     * Set only through setAdXid, never read from the JSON, and null until set.
     */
    private String adXid;

    /**
     * Throws IllegalArgumentException when "ad_type" names no AdType.
     */
    public AdResponse(JSONObject ad) {
        this.ad = ad;
        // A missing "ad_type" reads as "", which names no constant. The match is exact, so a
        // lower-case "interstitial" also throws.
        adType = AdType.valueOf(ad.optString("ad_type"));
    }

    static List<String> list(JSONObject json, String key) {
        List<String> result = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        // A missing or non-array key gives an empty list. Each element is read as its string form,
        // so [1,"a"] gives ["1","a"].
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.optString(i));
        }
        return result;
    }

    public AdType getAdType() {
        return adType;
    }

    public boolean isPlayableAd() {
        // Compared exactly, so "Playable" matches none of the three creative type checks.
        return "playable".equals(ad.optString("creative_type"));
    }

    public boolean isApiAd() {
        return "api".equals(ad.optString("creative_type"));
    }

    public boolean isMraid() {
        return "mraid".equals(ad.optString("creative_type"));
    }

    public boolean isNativeAd() {
        return adType == AdType.NATIVE;
    }

    public boolean isNativeExpressAd() {
        return adType == AdType.NATIVE_EXPRESS;
    }

    public String getAdXid() {
        return adXid;
    }

    public void setAdXid(String adXid) {
        this.adXid = adXid;
    }

    public BannerAd getAdInfo() {
        // Builds a new BannerAd over the same JSON object on each call, so both classes read the
        // same fields.
        return new BannerAd(ad);
    }

    public AdConfig getAdConfig() {
        // A missing "config" gives an AdConfig over null, whose getCloseButtonConfig then returns
        // null.
        return new AdConfig(ad.optJSONObject("config"));
    }

    public String getVideoUrl() {
        return ad.optString("video_url");
    }

    public String getLocalVideoPath() {
        return ad.optString("local_video_path");
    }

    public String getLandingPageUrl() {
        return ad.optString("landing_page_url");
    }

    public String getLocalLandingPagePath() {
        return ad.optString("local_landing_page_path");
    }

    public String getClickUrl() {
        return ad.optString("click_url");
    }

    public String getDeepLinkUrl() {
        return ad.optString("deep_link_url");
    }

    public String getAppName() {
        return ad.optString("app_name");
    }

    public String getAppPackageName() {
        return ad.optString("app_package_name");
    }

    public boolean isDirectDownload() {
        return ad.optBoolean("direct_download");
    }

    public boolean isReplayEnabled() {
        return ad.optBoolean("replay_enabled");
    }

    public boolean hasCloseCountDown() {
        // A missing, zero or negative countdown means there is no countdown.
        return getCloseCountDown() > 0;
    }

    public int getCloseCountDown() {
        // optInt also converts numeric strings, so "5" reads as 5. A missing key reads as 0.
        return ad.optInt("close_countdown");
    }

    public int getCloseButtonDelay() {
        return ad.optInt("close_button_delay");
    }

    public int getInstallButtonDelay() {
        return ad.optInt("install_button_delay");
    }

    public List<String> getPresentUrls() {
        return list(ad, "present_urls");
    }

    public List<String> getVideoStartUrls() {
        return list(ad, "video_start_urls");
    }

    public List<String> getVideoFinishUrls() {
        return list(ad, "video_finish_urls");
    }

    public List<String> getVideoLoadFailUrls() {
        return list(ad, "video_load_fail_urls");
    }

    public List<String> getVideoPageClickUrls() {
        return list(ad, "video_page_click_urls");
    }

    public List<String> getLandingPageOpenUrls() {
        return list(ad, "landing_page_open_urls");
    }

    public List<String> getLandingPageClickUrls() {
        return list(ad, "landing_page_click_urls");
    }

    public List<String> getLandingPageDismissUrls() {
        return list(ad, "landing_page_dismiss_urls");
    }

    public List<String> getDownloadStartUrls() {
        return list(ad, "download_start_urls");
    }

    public String getForceCloseUrl() {
        return ad.optString("force_close_url");
    }

    /**
     * The gesture report url with the gesture data added as its "gesture" query parameter.
     */
    public String getGestureReportUrl(String gestureData) {
        // Query parameters already in the url are kept, and gesture is appended after them, with
        // the data percent-encoded.
        return Uri.parse(ad.optString("gesture_report_url")).buildUpon().appendQueryParameter("gesture", gestureData).build().toString();
    }

    public String getTitle() {
        return ad.optString("title");
    }

    public String getDescription() {
        return ad.optString("description");
    }

    public String getIconUrl() {
        return ad.optString("icon_url");
    }

    public String getImageUrl() {
        return ad.optString("image_url");
    }

    public String getButtonText() {
        return ad.optString("button_text");
    }

    public String getButtonImageUrl() {
        return ad.optString("button_image_url");
    }

    public List<String> getImpressionUrls() {
        // Uses the same keys that BannerAd's getImpressionUrls and getClickUrls read, on the same
        // JSON.
        return list(ad, "impression_urls");
    }

    public List<String> getClickUrls() {
        return list(ad, "click_urls");
    }
}
