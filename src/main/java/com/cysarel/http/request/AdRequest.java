/*
 * A Volley GET request whose body is parsed on Volley's worker thread into an AdResponse. Every
 * failure becomes an ImageLoadException that carries a StatusCode. A success goes to the listener
 * through deliverResponse. Errors go to the error listener, where ImageLoadException.statusOf
 * recovers the code.
 */
package com.cysarel.http.request;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.cysarel.constants.StatusCode;
import com.cysarel.entity.AdResponse;
import com.cysarel.net.ImageLoadException;

import org.json.JSONObject;

/**
 * Asks the ad server for one ad: {"code":0,"ad":{...}} gives the AdResponse, any other code is
 * PRELOAD_NO_AD, an answer that cannot be read KEY_ERROR and a failed request UNKNOWN.
 */
public class AdRequest extends Request<AdResponse> {

    private final Response.Listener<AdResponse> listener;

    public AdRequest(String url, Response.Listener<AdResponse> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    protected Response<AdResponse> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, or UTF-8 when the header names none.
            JSONObject json = new JSONObject(new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8")));
            // A missing "code" reads as 0, so an answer that holds only "ad" still counts as a
            // success.
            if (json.optInt("code") != 0) {
                return Response.error(new ImageLoadException(StatusCode.PRELOAD_NO_AD));
            }
            // The null cache entry means the answer is never cached. A missing "ad" object, or an
            // ad_type that names no AdType, throws and ends as KEY_ERROR.
            return Response.success(new AdResponse(json.getJSONObject("ad")), null);
        } catch (Exception e) {
            return Response.error(new ImageLoadException(StatusCode.KEY_ERROR));
        }
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        return new ImageLoadException(StatusCode.UNKNOWN);
    }

    @Override
    protected void deliverResponse(AdResponse response) {
        listener.onResponse(response);
    }
}
