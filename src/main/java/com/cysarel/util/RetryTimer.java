package com.cysarel.util;

import android.content.Context;

/**
 * The banner's next load delay (ms, 0 or less: no refresh), shared by all banners, and the
 * WebView's user agent that goes with each ad request.
 */
public class RetryTimer {

    /**
     * There is one instance for the process. The context argument is never used.
     */
    private static RetryTimer instance;

    /**
     * The default delay is 30000 ms. setDelay changes it for every banner, because the instance is
     * shared.
     */
    private long delay = 30000;
    private String userAgent = "";

    public static RetryTimer getInstance(Context context) {
        if (instance == null) instance = new RetryTimer();
        return instance;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    /**
     * The no-ad wait is fixed at 60000 ms; the banner test times its retry to the millisecond.
     */
    public long getNoAdDelay() {
        return 60000;
    }

    /**
     * The error wait is fixed at 15000 ms.
     */
    public long getErrorDelay() {
        return 15000;
    }

    String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}
