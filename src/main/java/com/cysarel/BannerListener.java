/*
 * Callbacks for a banner's state: a click, a prepared view ready to show, or a failure with its
 * code and message.
 */
package com.cysarel;

import com.cysarel.presenter.widget.AtmosBannerView;

public interface BannerListener {

    void onBannerClicked();

    void onBannerPrepared(AtmosBannerView bannerView);

    void onBannerPreparedFailed(int errorCode, String errorMsg);
}
