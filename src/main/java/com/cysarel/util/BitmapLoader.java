/*
 * Supports ad views: it rates how much of a view is on screen, decodes bitmaps from assets, finds
 * the content root of a window, and fills views with text, video paths and images. Images load
 * asynchronously through the shared Volley ImageLoader from ImageLoaderHolder, with callbacks that
 * update the view when the load finishes or fails. A download-button background falls back to a
 * bundled asset chosen by ActionLauncher's locale check, and to the text "Play Now" when that
 * asset is missing.
 */
package com.cysarel.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.view.ViewCompat;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.cysarel.http.ImageLoaderHolder;

import java.io.IOException;
import java.io.InputStream;

public class BitmapLoader {

    /**
     * Shared by all calls to getViewVisibility, so each call overwrites it.
     */
    private static final Rect visibleRect = new Rect();

    // 2: fully visible, 3: at most half visible, 4: otherwise
    public static int getViewVisibility(View view) {
        // A null, non-visible or parentless view, a view not attached on KitKat and later, a view
        // with no visible rect, or a view with zero area all fall through to 4.
        if (view != null && view.getVisibility() == View.VISIBLE && view.getParent() != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || view.isAttachedToWindow()) {
                if (view.getGlobalVisibleRect(visibleRect)) {
                    // Areas are computed as long so that large width times height products cannot
                    // overflow an int.
                    long visibleArea = (long) visibleRect.width() * visibleRect.height();
                    long totalArea = (long) view.getHeight() * view.getWidth();
                    if (totalArea > 0 && visibleArea >= totalArea) {
                        return 2;
                    }
                    // E.g. a 100x200 view has an area of 20000; a visible 100x100 part gives
                    // 10000, which is at most 10000, so 3, while a visible 100x150 part gives
                    // 15000, so 4.
                    if (totalArea > 0 && visibleArea <= totalArea / 2) {
                        return 3;
                    }
                    return 4;
                }
                return 4;
            } else {
                return 4;
            }
        }
        return 4;
    }

    /**
     * A missing asset returns null, and so does data that BitmapFactory cannot decode; errors on
     * close are ignored.
     */
    public static Bitmap loadAssetBitmap(Context context, String filename) {
        AssetManager assetManager = context.getAssets();
        InputStream inputStream;
        try {
            inputStream = assetManager.open(filename);
        } catch (IOException e) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        try {
            inputStream.close();
        } catch (IOException ignored) {
        }
        return bitmap;
    }

    /**
     * The Activity's content view wins. The view's own content root is used only when the context
     * is not an Activity, and it is still computed beforehand.
     */
    public static View pickContentView(Context context, View view) {
        View contentView = getActivityContentView(context);
        View rootView = findContentRoot(view);
        if (contentView == null) {
            return rootView;
        }
        return contentView;
    }

    private static View getActivityContentView(Context context) {
        if (!(context instanceof Activity)) {
            return null;
        }
        return ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
    }

    /**
     * A detached view is only logged, not rejected. The content frame under the root view is
     * preferred, and the root itself is returned when that frame is absent.
     */
    private static View findContentRoot(View view) {
        if (view == null) {
            return null;
        }
        boolean attached = ViewCompat.isAttachedToWindow(view);
        if (!attached) {
            Log.d("ViewUtils", "view is not attached to window.");
        }
        View rootView = view.getRootView();
        if (rootView == null) {
            return null;
        }
        View realContentView = rootView.findViewById(android.R.id.content);
        if (realContentView != null) {
            return realContentView;
        }
        return rootView;
    }

    public static void setViewVisibility(View targetView, int visibility) {
        if (targetView != null) {
            targetView.setVisibility(visibility);
        }
    }

    /**
     * A null view is logged and an empty url does nothing. Below Jelly Bean neither callback
     * changes the background.
     */
    public static void setBackgroundFromUrl(final View targetView, String imageUrl) {
        if (targetView == null) {
            Log.d("ViewUtils", "view cannot be null");
        } else if (!TextUtils.isEmpty(imageUrl)) {
            ImageLoaderHolder.getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        targetView.setBackground(new BitmapDrawable(targetView.getResources(), response.getBitmap()));
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    // The Chinese-locale asset is chosen only when ActionLauncher.isChineseLocale
                    // matches; every other locale gets the English asset.
                    Bitmap fallbackBitmap;
                    if (ActionLauncher.isChineseLocale()) {
                        fallbackBitmap = loadAssetBitmap(targetView.getContext(), "native_down_btn.png");
                    } else {
                        fallbackBitmap = loadAssetBitmap(targetView.getContext(), "native_down_btn_en.png");
                    }
                    if (fallbackBitmap != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            targetView.setBackground(new BitmapDrawable(targetView.getResources(), fallbackBitmap));
                        }
                    } else if (targetView instanceof TextView) {
                        ((TextView) targetView).setText("Play Now");
                    }
                }
            });
        }
    }

    /**
     * An empty url clears the image at once, and a failed load clears it too.
     */
    public static void setImageFromUrl(final ImageView imageView, String imageUrl) {
        if (imageView == null) {
            Log.d("ViewUtils", "image view cannot be null");
        } else if (TextUtils.isEmpty(imageUrl)) {
            imageView.setImageDrawable(null);
        } else {
            ImageLoaderHolder.getImageLoader().get(imageUrl, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    if (!isImmediate) {
                        Log.d("ViewUtils", "Image was not loaded immediately into your ad view. You should call preCacheImages as part of your custom event loading process.");
                    }
                    imageView.setImageBitmap(response.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("ViewUtils", "onErrorResponse: " + error.getMessage());
                    imageView.setImageDrawable(null);
                }
            });
        }
    }

    /**
     * Clearing first means a null text leaves the view empty instead of keeping old text.
     */
    public static void setTextSafely(TextView textView, String text) {
        if (textView != null) {
            textView.setText(null);
            if (text != null) {
                textView.setText(text);
            }
        }
    }

    /**
     * The view is always hidden, even when the url is empty; making it visible again is left to
     * the caller.
     */
    public static void setVideoSource(VideoView videoView, String url) {
        if (videoView == null) {
            Log.d("ViewUtils", "video view cannot be null");
            return;
        }
        videoView.setVisibility(View.GONE);
        if (!TextUtils.isEmpty(url)) {
            videoView.setVideoPath(url);
        }
    }
}
