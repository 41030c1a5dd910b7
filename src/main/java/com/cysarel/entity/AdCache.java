/*
 * A process-wide map from tag to AdTracker, which pairs the ad with its tag. Putting an existing
 * tag replaces its tracker, and looking up an unknown tag gives null.
 */
package com.cysarel.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * The loaded ads, each under the tag its screen is started with.
 */
public class AdCache {

    private static final AdCache instance = new AdCache();

    private final Map<String, AdTracker> trackers = new HashMap<>();

    public static AdCache getInstance() {
        return instance;
    }

    public void put(String tag, AdResponse response) {
        trackers.put(tag, new AdTracker(tag, response));
    }

    public AdResponse getAdResponse(String tag) {
        AdTracker tracker = trackers.get(tag);
        return tracker == null ? null : tracker.getResponse();
    }

    public AdTracker getTracker(String tag) {
        return trackers.get(tag);
    }
}
