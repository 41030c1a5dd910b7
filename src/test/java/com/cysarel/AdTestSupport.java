/*
 * Helpers shared by the SDK tests: they start the AdServerStandIn server, count its hits, and poll
 * until a condition holds. While polling they keep draining Robolectric's main looper, which is
 * where Volley's answers are delivered.
 */
package com.cysarel;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adserver.AdServerStandIn;

import java.util.function.BooleanSupplier;

/** Starts the ad server stand-in and waits for Volley's answers on the main looper. */
public final class AdTestSupport {

    private AdTestSupport() {}

    /**
     * Clearing the hits lets every test count its requests from zero.
     */
    public static AdServerStandIn server() {
        AdServerStandIn server = AdServerStandIn.start();
        server.clearHits();
        return server;
    }

    /**
     * Each round first runs everything queued on the main looper and only then checks the
     * condition, so answers posted from network threads are seen. An exception thrown by a task
     * during idle() propagates out of this method, which loadWithoutRendererThrows depends on.
     * Past the 10 s limit the wait ends with fail().
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * This counts the hits whose request line contains part anywhere, so "/ad?" matches every ad
     * request.
     */
    public static long hits(String part) {
        return AdServerStandIn.start().hits().stream().filter(h -> h.contains(part)).count();
    }
}
