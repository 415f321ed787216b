/*
 * Splash screen: it shows its layout, starts three background services, and then, after a fixed
 * delay, the handler opens MainActivity and finishes the splash. The Handler is created without a
 * Looper while the activity is being built on the main thread, so handleMessage also runs on the
 * main thread.
 */
package com.star.tears.staroptimizerexpert;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.star.tears.staroptimizerexpert.navigation.Navigator;
import com.star.tears.staroptimizerexpert.base.BaseActivity;
import com.star.tears.staroptimizerexpert.service.AppLockService;
import com.star.tears.staroptimizerexpert.service.ProgressAppService;
import com.star.tears.staroptimizerexpert.service.VirusService;

public class SplashActivity extends BaseActivity {

    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Navigator.startActivity(SplashActivity.this,MainActivity.class);
            SplashActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // 启动所有服务
        startService(new Intent(this, ProgressAppService.class));
        startService(new Intent(this, VirusService.class));
        startService(new Intent(this, AppLockService.class));

        // Posts an empty message with what = 0 for 5000 ms from now. The same what value is what
        // onDestroy removes.
        handler.sendEmptyMessageDelayed(0,5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving the splash early, e.g. with Back, cancels the pending hand-off to the main screen.
        handler.removeMessages(0);
    }
}
