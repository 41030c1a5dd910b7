package com.cysarel.util;

import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class UrlUtils {

    private static final List<String> REGULAR_SCHEMES = Arrays.asList("http", "https", "file", "mraid", "javascript", "about", "data");

    /**
     * True for urls a WebView loads itself; any other scheme (a privacy or app link) is not.
     */
    public static boolean isRegularUrl(String url) {
        // A url without a scheme gives null, which String.valueOf turns into "null". That is not
        // listed, so such a url is not regular.
        return REGULAR_SCHEMES.contains(String.valueOf(Uri.parse(url).getScheme()).toLowerCase());
    }
}
