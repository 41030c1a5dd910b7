package com.cysarel.nativead;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

import com.cysarel.util.BitmapLoader;

public class ImpressionTracker {

    private ImpressionListener impressionListener;
    /**
     * Starts at 0, so the first 2 or 3 is always reported. It is shared by every view this tracker
     * watches.
     */
    private int lastState;

    // The view carries its own context; the tracker keeps none.
    public ImpressionTracker(Context context) {
    }

    public void setImpressionListener(ImpressionListener impressionListener) {
        this.impressionListener = impressionListener;
    }

    /**
     * Checks the view before each draw and tells the listener when it turns shown (2) or gone (3).
     */
    public void track(final View view) {
        // setImpressionListener must be called before the view draws. Each track call adds one
        // more listener, and none is removed here.
        view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                int state = BitmapLoader.getViewVisibility(view);
                // Other states are ignored and leave lastState as it is. Shown, then another
                // state, then shown again reports only once.
                if ((state == 2 || state == 3) && state != lastState) {
                    lastState = state;
                    impressionListener.onImpressionChanged(view, state);
                }
                // Returning true lets the draw go on.
                return true;
            }
        });
    }

    public interface ImpressionListener {
        void onImpressionChanged(View view, int impressionState);
    }
}
