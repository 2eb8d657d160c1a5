/*
 * Base activity that fixes the screen orientation by device class and makes the window pan, not
 * resize, when the soft keyboard opens.
 */
package com.renridor.primareairable.base;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.renridor.primareairable.PrimareAirApp;

public class BaseActivity extends AppCompatActivity {

    /**
     * Set in onCreate, so subclasses can use it only after calling super.onCreate.
     */
    protected PrimareAirApp myApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        myApp = (PrimareAirApp) getApplication();
        if (myApp.isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

    }
}
