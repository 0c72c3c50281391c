package com.valvania.mobile.guarder.main;

final class TabSwitchTask implements Runnable {

    private TabHost host;

    @Override
    public final void run() {

        // Three rounds, always ending with the call that passes 0.
        for (int i = 0; i < 3; i++) {
            host.viewPager.a(1, true);
            host.viewPager.a(0, true);
        }
    
    }

    TabSwitchTask(TabHost t) { host = t; }
}
