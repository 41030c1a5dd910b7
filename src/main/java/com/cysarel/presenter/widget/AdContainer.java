/*
 * A FrameLayout that works out whether it lies wholly inside the activity's content area and
 * passes window visibility changes to `listener`. Nothing is passed on until the first time the
 * view's area grows, which sets `sizeReady`; that growth reports the last stored window
 * visibility. After that, each window visibility change is forwarded, a screen turning off is
 * reported as GONE, and a screen turning on reports the stored visibility. Every event recomputes
 * `status`, which `getCurrentStatus` returns.
 */
package com.cysarel.presenter.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.cysarel.util.AdLogger;

class AdContainer extends FrameLayout {

    /**
     * Must be set before the view is sized or gets window or screen callbacks, because those
     * callbacks call it without a null check.
     */
    VisibilityListener listener;
    // 1 when the container lies fully inside the visible content area, otherwise 0
    private int status = 0;
    /**
     * Stays GONE until the first window visibility callback, so a first size growth before that
     * callback reports GONE.
     */
    private int windowVisibility = View.GONE;
    /**
     * Set once, on the first size growth, and never cleared.
     */
    private boolean sizeReady;

    public AdContainer(Context context) {
        super(context);
    }

    /**
     * Measures against the content view, not the whole window. Example: a 320x50 container
     * scrolled so only 320x30 shows gets 0; the same container fully shown within the content area
     * gets 1.
     */
    private void updateStatus() {
        View root = getRootViewFromView();
        if (root == null) {
            status = 0;

        } else {
            Rect rootRect = new Rect();
            Rect globalRect = new Rect();
            boolean shown = getGlobalVisibleRect(globalRect);
            root.getGlobalVisibleRect(rootRect);
            // the visible part of a partly hidden container lies inside root too: it must be the whole container
            if (shown && globalRect.width() == getWidth() && globalRect.height() == getHeight() && rootRect.contains(globalRect)) {
                status = 1;

            } else {
                status = 0;
            }
            AdLogger.debug("AdContainer", "refreshStatus: " + status);
        }
    }

    /**
     * Prefers the android.R.id.content view of this hierarchy and falls back to the root view when
     * that id is absent.
     */
    private View getRootViewFromView() {
        View root = getRootView();
        if (root == null) {
            return null;
        }

        View content = root.findViewById(android.R.id.content);
        return content != null ? content : root;
    }

    public int getCurrentStatus() {
        return status;
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        updateStatus();
        // Screen changes before the first size growth only refresh `status`.
        if (!sizeReady) {
            return;
        }

        AdLogger.debug("AdContainer", "onScreenStateChanged: " + screenState);
        if (screenState == View.SCREEN_STATE_OFF) {
            listener.onVisibilityChanged(View.GONE);
        } else {
            listener.onVisibilityChanged(windowVisibility);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a larger area counts. For example, 0x0 to 320x50 is 16000 > 0. Shrinking or an
        // unchanged area does nothing.
        if (w * h > oldw * oldh) {
            if (!sizeReady) {
                sizeReady = true;
                updateStatus();
                listener.onVisibilityChanged(windowVisibility);
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateStatus();
        // The visibility is stored even before `sizeReady` so the first size growth can report it.
        windowVisibility = visibility;
        if (!sizeReady) {
            return;
        }

        AdLogger.debug("AdContainer", "onWindowVisibilityChanged: " + visibility);
        listener.onVisibilityChanged(visibility);
    }

    /**
     * Receives one of the View visibility constants (VISIBLE, INVISIBLE, GONE).
     */
    public interface VisibilityListener {
        void onVisibilityChanged(int windowVisibility);
    }

}
