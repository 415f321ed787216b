/*
 * Shows the about layout and nothing more; shared behaviour comes from BaseActivity, whose
 * onCreate runs before the layout is set.
 */
package com.star.tears.staroptimizerexpert;

import android.os.Bundle;

import com.star.tears.staroptimizerexpert.base.BaseActivity;

/**
 * Opened from the drawer's about item; shows the app's name.
 */
public class AboutActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
