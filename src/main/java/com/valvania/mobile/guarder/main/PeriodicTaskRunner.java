/*
 * Every second, starts a new RefreshTrafficTask for the fragment with an empty string and true,
 * then reposts itself on the fragment's handler. A new task is started each tick regardless of
 * whether the previous one has finished.
 */
package com.valvania.mobile.guarder.main;

final class PeriodicTaskRunner implements Runnable {

    private RealtimeTrafficFragment owner;

    PeriodicTaskRunner(RealtimeTrafficFragment r) { owner = r; }

    public final void run() {

        (new RefreshTrafficTask(owner, "", true)).execute(new Void[0]);
        owner.handler.postDelayed(this, 1000L);

    }
}
