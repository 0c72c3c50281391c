/*
 * Moves the host's ViewPager to page 1 and back to page 0 three times with smooth scrolling, so
 * the pager ends on page 0.
 */
package com.valvania.mobile.guarder.main;

final class TabSwitchTask implements Runnable {

    private TabHost host;

    @Override
    public final void run() {

        for (int i = 0; i < 3; i++) {
            host.viewPager.setCurrentItem(1, true);
            host.viewPager.setCurrentItem(0, true);
        }
    
    }

    TabSwitchTask(TabHost t) { host = t; }
}
