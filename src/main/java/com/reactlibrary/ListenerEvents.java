/*
 * Names the two events SpeechRecognition emits; `value()` gives the unprefixed event name.
 */
package com.reactlibrary;

public enum ListenerEvents {
    ON_ERROR("onError"),
    ON_RESULTS("onResults");

    private String value;

    ListenerEvents(String value) {
        this.value = value;
    }

    public String value() {
        return this.value;
    }
}
