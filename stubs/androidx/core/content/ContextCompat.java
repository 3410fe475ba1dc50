// Stand-in for androidx.core's ContextCompat, which the registries here do not serve: only what
// MainActivity calls, handed on to the platform's Context.registerReceiver(receiver, filter, flags).
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public final class ContextCompat {
    public static final int RECEIVER_NOT_EXPORTED = Context.RECEIVER_NOT_EXPORTED;

    private ContextCompat() { }

    /**
     * This stub passes the flags straight to the platform without checking them, unlike androidx,
     * whose version throws unless exactly one of the exported or not-exported flags is set.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return context.registerReceiver(receiver, filter, flags);
    }
}
