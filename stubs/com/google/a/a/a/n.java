/*
 * Stand-in for the obfuscated analytics tracker com.google.a.a.a.n, which no registry serves.
 * It logs each call with android.util.Log and sends nothing.
 */
package com.google.a.a.a;

import android.app.Activity;
import android.util.Log;

public final class n {

    private static final String TAG = "Analytics";
    private static final n tracker = new n();

    /** The activity tracker: a(Activity) on start, b(Activity) on stop. */
    public static n a() { return tracker; }

    /** The event tracker. */
    public static n b() { return tracker; }

    public void a(Activity activity) { Log.i(TAG, "start " + activity.getClass().getSimpleName()); }

    public void b(Activity activity) { Log.i(TAG, "stop " + activity.getClass().getSimpleName()); }

    public void a(String category, String action, String label, long value) {
        Log.i(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }
}
