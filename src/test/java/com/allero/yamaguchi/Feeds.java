/*
 * Builds feed JSON for the tests and puts the app into known states. feed writes today's document,
 * store saves it where FeedStore reads its cache, and awaitRefresh blocks until a refresh
 * announces itself. feed is dated by FeedModel.today(), so stored feeds always cover the day the
 * test runs.
 */
package com.allero.yamaguchi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

/** Test feeds for today in Japan, and a wait for FeedStore.refresh to report back. */
final class Feeds {
    private Feeds() { }

    static String item(String id, String kind, String road, String title, String band, String url) {
        // Values are inserted without escaping, so no argument may contain a quote or backslash.
        // detail is always "詳細" plus the id, which the screen shows for non-speed items.
        return String.format("{\"id\":\"%s\",\"kind\":\"%s\",\"road\":\"%s\",\"title\":\"%s\",\"detail\":\"詳細%s\",\"time_band\":\"%s\",\"source_url\":\"%s\"}", id, kind, road, title, id, band, url);
    }

    /** A feed for today in Japan that covers today, with the given items. */
    static String feed(String... items) {
        String today = FeedModel.today();
        // The update time is today at 08:30 in +09:00, and the X status is manual_snapshot. With
        // no items, days maps today to an empty array.
        return "{\"schema_version\":1,\"prefecture\":\"山口県\",\"hp_updated_at\":\"" + today + "T08:30:00+09:00\",\"x_status\":\"manual_snapshot\","
                + "\"hp_coverage_dates\":[\"" + today + "\"],\"days\":{\"" + today + "\":[" + String.join(",", items) + "]}}";
    }

    /** Stores a feed as a successful refresh would. */
    static void store(String json) {
        // Uses commit rather than apply, so the values are written before the next launch reads
        // them. The checked value later shows as the check time 09:00.
        RuntimeEnvironment.getApplication().getSharedPreferences("feed", Context.MODE_PRIVATE).edit().putString("json", json).putString("checked", "12/15 09:00").commit();
    }

    /** Runs the action, then lets the main thread run until a refresh has sent DATA_CHANGED. */
    static void awaitRefresh(Runnable action) {
        // A one-element array lets the anonymous receiver set the flag.
        Context context = RuntimeEnvironment.getApplication(); boolean[] done = { false };
        BroadcastReceiver receiver = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { done[0] = true; } };
        // Registered before the action runs, so a broadcast sent during the action is not missed.
        context.registerReceiver(receiver, new IntentFilter(FeedStore.CHANGED), Context.RECEIVER_NOT_EXPORTED);
        action.run();
        // Runs at most 500 rounds of 20 ms, about ten seconds. Each round idles the main looper so
        // a broadcast sent from a background thread gets delivered.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // Unregistered before the assert, so a timeout does not leave the receiver behind.
        context.unregisterReceiver(receiver); assertTrue("no DATA_CHANGED", done[0]);
    }
}
