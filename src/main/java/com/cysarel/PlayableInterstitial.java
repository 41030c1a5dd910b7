package com.cysarel;

import android.content.Context;

import com.cysarel.entity.AdType;

import java.util.HashSet;

import org.json.JSONObject;

/**
 * 插屏广告
 */
public class PlayableInterstitial {

    /**
     * Created eagerly. getInstance() works before init(), but every other method needs init() to
     * have set cysaRel.
     */
    private static PlayableInterstitial instance = new PlayableInterstitial();

    /**
     * Static, so calling init() again replaces the backing CysaRel for the shared instance.
     */
    private static CysaRel cysaRel;

    /**
     * 只用来打点，不对外暴露
     */
    static HashSet<String> requestedPlacements = new HashSet<String>(2);

    private PlayableInterstitial() {}

    public static PlayableInterstitial getInstance() {
        return instance;
    }

    public static PlayableInterstitial init(Context context, String appId) {
        cysaRel = CysaRel.init(context, appId);
        return instance;
    }

    /**
     * 判断是否有相关的广告可用
     */
    public boolean canPresentAd(String placementId) {
        return cysaRel.canPresentAd(placementId);
    }

    public void presentPlayableAd(String placementId, MultiPlayableAdListener listener){
        cysaRel.presentPlayableAD(placementId, listener);
    }

    /**
     * 设置渠道ID
     */
    public void setChannelId(String channelId) {
        cysaRel.setChannelId(channelId);
    }

    /**
     * 设置是否自动加载广告
     */
    public void setAutoload(boolean autoload) {
        cysaRel.setAutoload(autoload);
    }

    /**
     * 请求AdUnit对应的广告
     */
    public void requestCysaRel(String placementId, MultiPlayableAdListener listener) {
        // Recorded before the request, so a placement counts as requested even if loading fails.
        // The set keeps each id only once.
        requestedPlacements.add(placementId);
        cysaRel.requestAds(placementId, listener, "user", AdType.INTERSTITIAL);
    }

    public void requestCysaRel(JSONObject adJsonObject, MultiPlayableAdListener listener) {
        cysaRel.requestCysaRel(adJsonObject, listener);
    }

    public void destroy() {
        // Turns off autoload and reports the requested placements. Neither the set nor the
        // CysaRel is cleared.
        setAutoload(false);
        AdStatusReporter.getInstance().reportPlacements(requestedPlacements);
    }

}
