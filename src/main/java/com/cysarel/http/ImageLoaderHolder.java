package com.cysarel.http;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;
import com.cysarel.util.AdRequestBuilder;

import java.util.Map;

/**
 * The SDK's one Volley queue and image loader, and the ad server's request url.
 */
public class ImageLoaderHolder {

    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;

    public static RequestQueue getRequestQueue(Context context) {
        if (requestQueue == null) {
            // Built here, as Volley.newRequestQueue also names the Apache HTTP client that newer
            // Android versions no longer ship.
            requestQueue = new RequestQueue(new NoCache(), new BasicNetwork(new HurlStack()));
            requestQueue.start();
            // The image loader is made only together with the queue. getImageLoader returns null
            // until some getRequestQueue call has run.
            imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
                // sizeOf is not overridden, so 20 counts entries: at most 20 bitmaps, however
                // large each one is.
                private final LruCache<String, Bitmap> cache = new LruCache<>(20);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return requestQueue;
    }

    /**
     * Set up by the first getRequestQueue call.
     */
    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * The ad server's base url: the app manifest's meta-data "com.cysarel.AD_SERVER".
     */
    public static String getServerBase(Context context) throws PackageManager.NameNotFoundException {
        // Nothing is inserted between the base and the paths appended to it, such as "ad" and
        // "track/placements". The base must therefore end with "/".
        return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("com.cysarel.AD_SERVER");
    }

    /**
     * "<server base>ad?<query>", the server base being the app manifest's meta-data
     * "com.cysarel.AD_SERVER"; "" when the request is not valid.
     */
    public static String buildUrl(AdRequestBuilder request) {
        Context context = request.getContext();
        if (!request.isValid()) {
            return "";
        }
        try {
            Uri.Builder builder = Uri.parse(getServerBase(context) + "ad").buildUpon();
            // Parameters are added in getParams order, and their values are percent-encoded.
            for (Map.Entry<String, String> param : request.getParams().entrySet()) {
                builder.appendQueryParameter(param.getKey(), param.getValue());
            }
            return builder.build().toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup also gives "", so callers treat it like an invalid request.
            return "";
        }
    }
}
