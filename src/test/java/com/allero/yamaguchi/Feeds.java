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

    /** Runs the action, then lets the main thread run until a refresh has sent DATA_CHANGED. */
    static void awaitRefresh(Runnable action) {
        Context context = RuntimeEnvironment.getApplication(); boolean[] done = { false };
        BroadcastReceiver receiver = new BroadcastReceiver() { @Override public void onReceive(Context c, Intent i) { done[0] = true; } };
        context.registerReceiver(receiver, new IntentFilter(FeedStore.CHANGED), Context.RECEIVER_NOT_EXPORTED);
        action.run();
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        context.unregisterReceiver(receiver); assertTrue("no DATA_CHANGED", done[0]);
    }
}
