/*
 * Builds the query parameters for one ad request. The parameters combine the caller's ids and
 * options, the GDPR consent from CysaRelSettings, device facts from ActionLauncher, and the user
 * agent held by RetryTimer. Builder gathers the options, and build() writes them into the
 * request's map in a fixed order. isValid() then tells whether both required ids made it in.
 */
package com.cysarel.util;

import android.content.Context;
import android.text.TextUtils;

import com.cysarel.CysaRelSettings;
import com.cysarel.entity.AdType;
import com.cysarel.entity.BannerSize;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A built ad request: its query parameters, with the device facts and the GDPR consent.
 */
public class AdRequestBuilder {

    private final Context context;
    /**
     * A LinkedHashMap keeps insertion order, so the parameters come out in the order build() puts
     * them, starting with ad_unit_id and then app_id.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    private AdRequestBuilder(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * A request needs both the ad unit id and the app id.
     */
    public boolean isValid() {
        // TextUtils.isEmpty is true for both null and "". A Builder given adUnitId "" or null
        // therefore yields a request where this returns false.
        return !TextUtils.isEmpty(params.get("ad_unit_id")) && !TextUtils.isEmpty(params.get("app_id"));
    }

    /**
     * Null values are skipped, so an option that was never set leaves its key out rather than
     * sending "null". Any other value goes in through String.valueOf, which means an enum such as
     * AdType is sent as its toString.
     */
    private void put(String key, Object value) {
        if (value != null) {
            params.put(key, String.valueOf(value));
        }
    }

    /**
     * Only the context and the two ids are required; the other options stay null unless a setter
     * is called, and each setter returns this for chaining.
     */
    public static class Builder {
        private final Context context;
        private final String adUnitId;
        private final String appId;
        private AdType adType;
        private BannerSize bannerSize;
        private String requestSource;
        private String channelId;

        public Builder(Context context, String adUnitId, String appId) {
            this.context = context;
            this.adUnitId = adUnitId;
            this.appId = appId;
        }

        public Builder setAdType(AdType adType) {
            this.adType = adType;
            return this;
        }

        public Builder setBannerSize(BannerSize bannerSize) {
            this.bannerSize = bannerSize;
            return this;
        }

        public Builder setRequestSource(String requestSource) {
            this.requestSource = requestSource;
            return this;
        }

        public Builder setChannelId(String channelId) {
            this.channelId = channelId;
            return this;
        }

        /**
         * Each call makes a new request and reads the consent, device facts and user agent fresh.
         * Two builds can therefore differ if the settings or the device state change in between.
         */
        public AdRequestBuilder build() {
            AdRequestBuilder request = new AdRequestBuilder(context);
            request.put("ad_unit_id", adUnitId);
            request.put("app_id", appId);
            request.put("ad_type", adType);
            request.put("banner_size", bannerSize);
            request.put("request_source", requestSource);
            request.put("channel_id", channelId);
            // With no consent set, the banner tests see this sent as gdpr=UNKNOWN.
            request.put("gdpr", CysaRelSettings.getGDPRConsent());
            request.put("android_id", ActionLauncher.getAndroidId(context));
            request.put("brand", ActionLauncher.getBrand());
            request.put("manufacturer", ActionLauncher.getManufacturer());
            request.put("model", ActionLauncher.getModel());
            request.put("os_version", ActionLauncher.getOsVersion());
            request.put("device_type", ActionLauncher.getDeviceType());
            request.put("orientation", ActionLauncher.getOrientation(context));
            request.put("connection_type", ActionLauncher.getConnectionType(context));
            request.put("operator", ActionLauncher.getSimOperator(context));
            request.put("imsi", ActionLauncher.getSubscriberId(context));
            request.put("mac", ActionLauncher.getMacAddress(context));
            request.put("locale", ActionLauncher.getLocale());
            // The user agent is whatever was last stored through RetryTimer.setUserAgent on the
            // shared instance.
            request.put("user_agent", RetryTimer.getInstance(context).getUserAgent());
            return request;
        }
    }
}
