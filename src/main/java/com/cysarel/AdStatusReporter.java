/*
 * Keeps, in one process-wide instance, the placement id and listener for each presented ad's tag,
 * and turns the StatusCode values the screens send into that listener's callbacks. CysaRel
 * registers a tag just before launching the ad's screen, so statuses for a tag that was never
 * registered are dropped. Any code other than the six presentation events is passed on as a
 * failure to show. It also reports requested placement ids to the server, using the context set
 * through setContext.
 */
package com.cysarel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Pair;

import com.cysarel.constants.StatusCode;
import com.cysarel.http.ImageLoaderHolder;
import com.cysarel.report.ReportSender;
import com.cysarel.util.AdLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Turns the statuses the ad screens send for a tag into the callbacks of the listener that
 * presented it.
 */
public class AdStatusReporter {

    private static final AdStatusReporter instance = new AdStatusReporter();

    /**
     * Keyed by tag. The pair holds the placement id first and the listener second, so callbacks
     * receive the placement id, not the tag. Registering the same tag again replaces the old pair.
     */
    private final Map<String, Pair<String, MultiPlayableAdListener>> listeners = new HashMap<>();
    private Context context;

    public static AdStatusReporter getInstance() {
        return instance;
    }

    void setContext(Context context) {
        this.context = context;
    }

    void register(String tag, String placementId, MultiPlayableAdListener listener) {
        listeners.put(tag, new Pair<>(placementId, listener));
    }

    /**
     * For example, PRESENT_VIDEO_START for a registered tag calls onVideoStart with its placement
     * id. KEY_ERROR falls to the default branch and becomes onAdFailedToShow with code 1001 and
     * the message "ad response cannot be read".
     */
    public void notifyStatus(String tag, StatusCode code) {
        Pair<String, MultiPlayableAdListener> target = listeners.get(tag);
        if (target == null) {
            return;
        }
        switch (code) {
            case PRESENT_AD_OPENED:
                target.second.onAdOpened(target.first);
                break;
            case PRESENT_VIDEO_START:
                target.second.onVideoStart(target.first);
                break;
            case PRESENT_VIDEO_FINISHED:
                target.second.onVideoCompleted(target.first);
                break;
            case PRESENT_SUCCESSFUL:
                target.second.onRewarded(target.first);
                break;
            case PRESENT_LANDING_PAGE_INSTALL_BTN_CLICKED:
                target.second.onClicked(target.first);
                break;
            case PRESENT_AD_CLOSED:
                target.second.onAdClosed(target.first);
                break;
            default:
                notifyFailure(tag, code);
        }
    }

    /**
     * Sends the code's number and its message text. An unknown tag is ignored.
     */
    public void notifyFailure(String tag, StatusCode code) {
        Pair<String, MultiPlayableAdListener> target = listeners.get(tag);
        if (target != null) {
            target.second.onAdFailedToShow(target.first, code.code, code.toString());
        }
    }

    /**
     * Sends the requested placement ids to the ad server's track/placements.
     */
    public void reportPlacements(Set<String> placementIds) {
        try {
            // Ids are joined with commas, for example {"a","b"} gives ids=a,b. The set's iteration
            // order decides the order of the ids.
            Map<String, String> query = Collections.singletonMap("ids", TextUtils.join(",", placementIds));
            ReportSender.send(context, Collections.singletonList(ImageLoaderHolder.getServerBase(context) + "track/placements"), query);
        } catch (PackageManager.NameNotFoundException e) {
            AdLogger.error("AdStatusReporter", "reportPlacements: ", e);
        }
    }
}
