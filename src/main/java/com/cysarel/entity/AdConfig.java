/*
 * Wraps the ad's "config" object, which is null when the ad has none. Each call builds a new
 * CloseButtonConfig over it.
 */
package com.cysarel.entity;

import org.json.JSONObject;

public class AdConfig {

    private final JSONObject config;

    AdConfig(JSONObject config) {
        this.config = config;
    }

    /**
     * Null when the server sent no close button settings.
     */
    public CloseButtonConfig getCloseButtonConfig() {
        JSONObject closeButton = config == null ? null : config.optJSONObject("close_button");
        return closeButton == null ? null : new CloseButtonConfig(closeButton);
    }
}
