/*
 * Fires tracking GET requests through the shared Volley queue, one for each non-empty url.
 */
package com.cysarel.report;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.toolbox.StringRequest;
import com.cysarel.http.ImageLoaderHolder;

import java.util.List;
import java.util.Map;

public class ReportSender {

    /**
     * GETs each tracking url with the query added; answers and failures are ignored.
     */
    public static void send(Context context, List<String> urls, Map<String, String> query) {
        // A null list sends nothing. Empty or null entries in the list are skipped.
        if (urls == null) {
            return;
        }
        for (String url : urls) {
            if (TextUtils.isEmpty(url)) {
                continue;
            }
            Uri.Builder builder = Uri.parse(url).buildUpon();
            // For example, url t?x=1 with {ids=a,b} becomes t?x=1&ids=a%2Cb. A null query leaves
            // each url as given.
            if (query != null) {
                for (Map.Entry<String, String> param : query.entrySet()) {
                    builder.appendQueryParameter(param.getKey(), param.getValue());
                }
            }
            ImageLoaderHolder.getRequestQueue(context).add(new StringRequest(builder.build().toString(), null, null));
        }
    }
}
