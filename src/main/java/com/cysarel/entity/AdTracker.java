package com.cysarel.entity;

/**
 * A cached ad with its tag and the last state its screen set.
 */
public class AdTracker {

    private final String tag;
    private final AdResponse response;
    /**
     * 0 until the screen first sets a state. The values are whatever the screens pass in.
     */
    private int state;

    AdTracker(String tag, AdResponse response) {
        this.tag = tag;
        this.response = response;
    }

    public AdResponse getResponse() {
        return response;
    }

    public String getTag() {
        return tag;
    }

    public void setState(int state) {
        this.state = state;
    }

    /**
     * Accepts null, so the result of AdCache.getTracker for an unknown tag can be passed straight
     * in.
     */
    public static void notifyState(AdTracker tracker, int state) {
        if (tracker != null) {
            tracker.setState(state);
        }
    }
}
