/*
 * Runnable that calls finish() on the AdExitProcess activity it was given, at whatever time it is
 * run.
 */
package com.valvania.mobile.guarder.main;

final class ExitProcessFinisher implements Runnable {

    private AdExitProcess process;

    ExitProcessFinisher(AdExitProcess p) { process = p; }

    @Override
    public final void run() { process.finish(); }
}
