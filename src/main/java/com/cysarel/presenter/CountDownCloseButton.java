/*
 * Draws a close control for ad pages: a FrameLayout that stacks an image, a countdown label and an
 * empty TextView used as the click area, sized and placed from a CloseButtonConfig. The
 * constructor starts Volley loads of the custom close and background images when their URLs are
 * set. show() displays the background and counts down once per second; only when the count reaches
 * zero does the click area accept clicks and the close image, or the bundled default, take its
 * place. applyLayout works only once the view has FrameLayout params, and maps the config's
 * position code, the screen orientation and the video angle to a corner and a label rotation.
 */
package com.cysarel.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysarel.http.ImageLoaderHolder;
import com.cysarel.util.AdLogger;
import com.cysarel.util.BitmapLoader;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.cysarel.entity.CloseButtonConfig;

import java.util.Locale;

public class CountDownCloseButton extends FrameLayout implements View.OnClickListener {

    /**
     * Result of computePlacement: gravity of the whole button within its parent, and rotation in
     * degrees for the countdown text.
     */
    static class CloseButtonPlacement {
        int gravity;
        int rotation;
    }

    private float density;
    /**
     * Time of the last accepted click from SystemClock.elapsedRealtime, used to drop clicks less
     * than 300 ms apart.
     */
    private long lastClickTime = 0;
    private CloseButtonConfig closeButtonConfig;
    /**
     * Seconds to count down, set by setCount before show; zero or a negative value goes straight
     * to the closable state.
     */
    private int count;

    private TextView countTextView;
    private ImageView closeImageView;
    private TextView closeButton;
    /**
     * These stay null until loaded: defaultCloseImage comes from assets, the other two from the
     * network callbacks. show and showCloseImage use whatever has arrived by the time they run.
     */
    private Bitmap defaultCloseImage;
    private Bitmap closeImage;
    private Bitmap backgroundImage;
    private OnClickListener closeClickListener;


    public CountDownCloseButton(Context context, CloseButtonConfig closeButtonConfig) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        //配置默认处理
        this.closeButtonConfig = (closeButtonConfig == null) ? new CloseButtonConfig() : closeButtonConfig;
        defaultCloseImage = BitmapLoader.loadAssetBitmap(context, "zp_force_close_button.png");
        closeImageView = new ImageView(context);
        closeImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        closeButton = new TextView(context);
        countTextView = new TextView(context);
        // Text size is half the configured image height, in sp as setTextSize(float) uses; an
        // image height of 30 gives 15sp.
        countTextView.setTextSize(this.closeButtonConfig.getImageHeight() / 2F);
        countTextView.setTextColor(Color.WHITE);
        countTextView.setGravity(Gravity.CENTER);
        // Children stack in the order they are added, so the closeButton TextView on top receives
        // the touches.
        addView(closeImageView);
        addView(countTextView);
        addView(closeButton);

        ImageLoader imageLoader = ImageLoaderHolder.getImageLoader();
        if (!TextUtils.isEmpty(this.closeButtonConfig.getCloseImageUrl())) {
            // Volley may first call this with isImmediate true and a null bitmap, then again with
            // the real one. The bitmap is only stored, so an image arriving after show has run
            // does not change what is displayed.
            imageLoader.get(this.closeButtonConfig.getCloseImageUrl(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    closeImage = response.getBitmap();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    AdLogger.debugError("CountDownCloseButton", "download close button error", error);
                }
            });
        }
        if (!TextUtils.isEmpty(this.closeButtonConfig.getBackgroundImageUrl())) {
            imageLoader.get(this.closeButtonConfig.getBackgroundImageUrl(), new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                    backgroundImage = response.getBitmap();
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    AdLogger.debugError("CountDownCloseButton", "download close button background image error", error);
                }
            });
        }
    }


    /**
     * Shows the background image, or a transparent background if none has arrived, and starts the
     * countdown from count.
     */
    public void show() {
        setCloseButtonImage(backgroundImage);
        setVisibility(View.VISIBLE);
        updateCountDown(count);
    }

    /**
     * Edits the existing FrameLayout params, so it does nothing before the view is added to a
     * parent. Config sizes and margins are in dp and converted with toPixels; the image and the
     * click area are centred within the button.
     */
    public void applyLayout(String orientation, int angle) {
        CloseButtonPlacement placement = computePlacement(orientation, angle, closeButtonConfig.getPosition());

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
        if (lp != null) {
            lp.gravity = placement.gravity;
            lp.height = toPixels(closeButtonConfig.getHeight());
            lp.width = toPixels(closeButtonConfig.getWidth());
            int margin = toPixels(closeButtonConfig.getMargin());
            lp.setMargins(margin, margin, margin, margin);
            setLayoutParams(lp);
            countTextView.setRotation(placement.rotation);
            FrameLayout.LayoutParams closeImageLayoutParams = (FrameLayout.LayoutParams) closeImageView.getLayoutParams();
            if (closeImageLayoutParams != null) {
                closeImageLayoutParams.gravity = Gravity.CENTER;
                closeImageLayoutParams.height = toPixels(closeButtonConfig.getImageHeight());
                closeImageLayoutParams.width = toPixels(closeButtonConfig.getImageWidth());
            }
            FrameLayout.LayoutParams closeButtonLayoutParams = (FrameLayout.LayoutParams) closeButton.getLayoutParams();
            if (closeButtonLayoutParams != null) {
                closeButtonLayoutParams.gravity = Gravity.CENTER;
                closeButtonLayoutParams.height = toPixels(closeButtonConfig.getClickAreaHeight());
                closeButtonLayoutParams.width = toPixels(closeButtonConfig.getClickAreaWidth());
            }
            closeImageView.requestLayout();
            closeButton.requestLayout();
        }
    }

    /**
     * Each step posts the next one second later on countTextView with remaining - 1. For example,
     * count 3 shows 3, 2, 1, and about three seconds later hides the label, enables clicks and
     * shows the close image. While the count is positive the click listener is removed, so the
     * button cannot close early.
     */
    private void updateCountDown(final int remaining) {
        if (remaining <= 0) {
            countTextView.setVisibility(View.GONE);
            closeButton.setOnClickListener(this);
            setCloseButtonImage(closeImage == null ? defaultCloseImage : closeImage);
        } else {
            countTextView.setVisibility(View.VISIBLE);
            closeButton.setOnClickListener(null);
            countTextView.setText(String.format(Locale.CHINA, "%d", remaining));
            countTextView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateCountDown(remaining - 1);
                }
            }, 1000);
        }
    }

    /**
     * Debounces clicks: one within 300 ms of the previous accepted click is ignored; otherwise the
     * listener from setCloseClickedListener runs.
     */
    @Override
    public void onClick(View v) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 300) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        if (closeClickListener != null) {
            closeClickListener.onClick(v);
        }
    }

    /**
     * Truncates toward zero; 25dp at density 1.5 gives 37 pixels.
     */
    private int toPixels(int dips) {
        return (int) (dips * density);
    }

    /**
     * With an empty or portrait orientation, position "1", "3" and "4" pick top-left, bottom-right
     * and bottom-left, and any other value picks top-right, with no rotation. For other
     * orientations the corners are remapped for video angles 90 and -1, with matching text
     * rotation. Any other angle gives top-right and no rotation, whatever the position.
     */
    CloseButtonPlacement computePlacement(String screenOrientation, int videoRotationDegree, String position) {
        CloseButtonPlacement p = new CloseButtonPlacement();
        if (TextUtils.isEmpty(screenOrientation)) {
            p.rotation = 0;
            if (TextUtils.equals(position, "1")) {
                p.gravity = Gravity.LEFT | Gravity.TOP;
            } else if (TextUtils.equals(position, "3")) {
                p.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            } else if (TextUtils.equals(position, "4")) {
                p.gravity = Gravity.LEFT | Gravity.BOTTOM;
            } else {
                p.gravity = Gravity.RIGHT | Gravity.TOP;
            }
            return p;
        }
        if (TextUtils.equals(screenOrientation, BaseWebActivity.STYLE_PORTRAIT)) {
            if (TextUtils.equals(position, "1")) {
                p.gravity = Gravity.LEFT | Gravity.TOP;
            } else if (TextUtils.equals(position, "3")) {
                p.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            } else if (TextUtils.equals(position, "4")) {
                p.gravity = Gravity.LEFT | Gravity.BOTTOM;
            } else {
                p.gravity = Gravity.RIGHT | Gravity.TOP;
            }
            p.rotation = 0;
            return p;
        }
        // Angle 90 turns each portrait corner a quarter clockwise, so "1" moves from top-left to
        // top-right, and the text rotates 90 degrees.
        if (videoRotationDegree == 90) {
            if (TextUtils.equals(position, "1")) {
                p.gravity = Gravity.RIGHT | Gravity.TOP;
            } else if (TextUtils.equals(position, "3")) {
                p.gravity = Gravity.LEFT | Gravity.BOTTOM;
            } else if (TextUtils.equals(position, "4")) {
                p.gravity = Gravity.LEFT | Gravity.TOP;
            } else {
                p.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            }
            p.rotation = 90;
            return p;
        }
        // Angle -1 turns each portrait corner a quarter counterclockwise, so "1" moves from
        // top-left to bottom-left, and the text rotates -90 degrees.
        if (videoRotationDegree == -1) {
            if (TextUtils.equals(position, "1")) {
                p.gravity = Gravity.LEFT | Gravity.BOTTOM;
            } else if (TextUtils.equals(position, "3")) {
                p.gravity = Gravity.RIGHT | Gravity.TOP;
            } else if (TextUtils.equals(position, "4")) {
                p.gravity = Gravity.RIGHT | Gravity.BOTTOM;
            } else {
                p.gravity = Gravity.LEFT | Gravity.TOP;
            }
            p.rotation = -90;
            return p;
        }
        p.gravity = Gravity.RIGHT | Gravity.TOP;
        p.rotation = 0;
        return p;
    }

    void setCount(int count) {
        this.count = count;
    }

    void setCloseClickedListener(OnClickListener listener) {
        closeClickListener = listener;
    }

    /**
     * A null bitmap only sets a transparent background; any image bitmap set earlier stays in
     * place.
     */
    void setCloseButtonImage(Bitmap image) {
        if (image == null) {
            closeImageView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            closeImageView.setImageBitmap(image);
        }
    }

    /**
     * Skips the countdown and shows the custom close image if it has loaded, else the bundled
     * default.
     */
    public void showCloseImage() {
        setCloseButtonImage(closeImage == null ? defaultCloseImage : closeImage);
        setVisibility(View.VISIBLE);
    }
}
