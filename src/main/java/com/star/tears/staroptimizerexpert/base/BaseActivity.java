/*
 * Activity base that removes the window title bar and sets a default layout, which subclasses
 * replace with their own setContentView call.
 */
package com.star.tears.staroptimizerexpert.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;

import com.star.tears.staroptimizerexpert.R;

public class BaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content is set, so this call has to come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_base);
    }
}
