/*
 * Sets the host's title text to tabTitles[page] whenever a page is selected, so tabTitles needs an
 * entry for every page index.
 */
package com.valvania.mobile.guarder.main;

import android.support.v4.view.ViewPager;

final class TabTitleListener extends ViewPager.SimpleOnPageChangeListener {

    private TabHost host;

    @Override
    public final void onPageSelected(int page) { host.titleView.setText(host.tabTitles[page]); }

    TabTitleListener(TabHost t) { host = t; }
}
