/*
 * Reads close button settings from a JSON object and gives each missing key its default. The
 * public no-argument constructor yields all defaults.
 */
package com.cysarel.entity;

import org.json.JSONObject;

/**
 * The server's "close_button" settings; a missing value reads as its default (sizes in dp).
 */
public class CloseButtonConfig {

    private final JSONObject json;

    public CloseButtonConfig() {
        // Starts from an empty object, so every getter returns its default, for example a 30 by 30
        // button with a margin of 10.
        this(new JSONObject());
    }

    CloseButtonConfig(JSONObject json) {
        this.json = json;
    }

    public String getCloseImageUrl() {
        return json.optString("image_url");
    }

    public String getBackgroundImageUrl() {
        return json.optString("background_image_url");
    }

    /**
     * "1" to "4"; "2" when not set.
     */
    public String getPosition() {
        // A numeric position such as 3 comes back as "3", because optString converts it.
        return json.optString("position", "2");
    }

    public int getWidth() {
        return json.optInt("width", 30);
    }

    public int getHeight() {
        return json.optInt("height", 30);
    }

    public int getMargin() {
        return json.optInt("margin", 10);
    }

    public int getImageWidth() {
        // The image defaults, 24 by 24, are smaller than the 30 by 30 button and click area
        // defaults.
        return json.optInt("image_width", 24);
    }

    public int getImageHeight() {
        return json.optInt("image_height", 24);
    }

    public int getClickAreaWidth() {
        return json.optInt("click_area_width", 30);
    }

    public int getClickAreaHeight() {
        return json.optInt("click_area_height", 30);
    }
}
