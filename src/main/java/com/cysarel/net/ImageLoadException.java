package com.cysarel.net;

import com.android.volley.VolleyError;
import com.cysarel.constants.StatusCode;

/**
 * A failed SDK request, with the status it gives the listeners.
 */
public class ImageLoadException extends VolleyError {

    public final StatusCode statusCode;

    public ImageLoadException(StatusCode statusCode) {
        // The error message is the status text, e.g. "no ad" for PRELOAD_NO_AD.
        super(statusCode.toString());
        this.statusCode = statusCode;
    }

    /**
     * The status of a failed request: UNKNOWN unless the SDK itself set one.
     */
    public static StatusCode statusOf(VolleyError error) {
        return error instanceof ImageLoadException ? ((ImageLoadException) error).statusCode : StatusCode.UNKNOWN;
    }
}
