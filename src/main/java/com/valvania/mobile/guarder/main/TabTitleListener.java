package com.valvania.mobile.guarder.main;

import android.support.v4.view.N;

final class TabTitleListener implements N {

    private TabHost host;

    /**
     * page must be a valid index into tabTitles.
     */
    @Override
    public final void a(int page) { host.titleView.setText(host.tabTitles[page]); }

    TabTitleListener(TabHost t) { host = t; }
}
