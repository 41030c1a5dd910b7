/*
 * Status and error codes handed to ad listeners: the 1000s are load and request failures, and the
 * 2000s are presentation events. Listeners receive the number from code and the text from
 * toString, which returns the message rather than the constant's name.
 */
package com.cysarel.constants;

public enum StatusCode {
    UNKNOWN(1000, "unknown error"),
    KEY_ERROR(1001, "ad response cannot be read"),
    PRELOAD_NO_AD(1002, "no ad"),
    REQUEST_PARAMS_ERROR(1003, "request params error"),
    PRESENT_AD_OPENED(2001, "ad opened"),
    PRESENT_VIDEO_START(2002, "video started"),
    PRESENT_VIDEO_FINISHED(2003, "video finished"),
    PRESENT_SUCCESSFUL(2004, "present successful"),
    PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED(2005, "landing page install button clicked"),
    PRESENT_AD_CLOSED(2006, "ad closed");

    public final int code;
    private final String message;

    StatusCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
