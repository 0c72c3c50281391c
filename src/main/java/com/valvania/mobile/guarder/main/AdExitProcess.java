package com.valvania.mobile.guarder.main;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.valvania.mobile.guarder.R;

/**
 * The page shown after the exit ad; it ends itself shortly, which ends TabHost too.
 */
public class AdExitProcess extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_exit_process);
        new Handler().postDelayed(new ExitProcessFinisher(this), 1000);
    }
}
