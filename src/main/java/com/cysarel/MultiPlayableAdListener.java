/*
 * Callbacks for a playable ad's life cycle, each keyed by placement ID: load success or failure,
 * opening, video start and end, reward, click, close, and failure to show.
 */
package com.cysarel;

public interface MultiPlayableAdListener {

    void onAdLoaded(String placementId);

    void onAdFailedToLoad(String placementId, int errorCode, String errorMsg);

    void onVideoStart(String placementId);

    void onVideoCompleted(String placementId);

    void onRewarded(String placementId);

    void onClicked(String placementId);

    void onAdClosed(String placementId);

    void onAdOpened(String placementId);

    void onAdFailedToShow(String placementId, int errorCode, String errorMsg);
}
