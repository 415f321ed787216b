/*
 * Watches the foreground app while the service runs and opens AppTopActivity the first time a
 * package from the saved protect list comes to the front. Each package prompts only once until the
 * screen turns off, which empties the set of already prompted packages. The list is read from
 * preferences once, in onCreate. onDestroy unregisters the screen-off receiver and stops the
 * polling watcher.
 */
package com.star.tears.staroptimizerexpert.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.star.tears.staroptimizerexpert.applock.AppTopActivity;
import com.star.tears.staroptimizerexpert.utils.AppWatcher;
import com.star.tears.staroptimizerexpert.utils.ForegroundAppWatcher;
import com.star.tears.staroptimizerexpert.utils.LockListPrefs;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ProtectService extends Service {

    private boolean enabled = true;
    private List<String> protectedPackages;
    /**
     * Packages already prompted since the last screen-off; without it the activity would be
     * relaunched on every poll while a protected app stays in front.
     */
    private Set<String> notifiedPackages = new HashSet<>();
    private ForegroundAppWatcher watcher;
    public ProtectService() {

    }

    private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                notifiedPackages.clear();
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences preferences =
                getSharedPreferences("appLockList", Context.MODE_PRIVATE);
        protectedPackages = LockListPrefs.readList(preferences, "protectSelectList");
        watcher = new ForegroundAppWatcher(this);
        watcher.startWatching(new AppWatcher.AppSwitchListener() {
            @Override
            public void onAppSwitch(String packageName) {
                // Called from the watcher's polling thread on each poll that reports a package, so
                // a protected app in front is seen repeatedly and filtered here.
                if (protectedPackages.contains(packageName) &&
                        !notifiedPackages.contains(packageName)) {
                    notifiedPackages.add(packageName);
                    Intent intent = new Intent(ProtectService.this, AppTopActivity.class);
                    // NEW_TASK is required to start an activity from a service context, and
                    // CLEAR_TASK starts it in a fresh task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("pkName", packageName);
                    startActivity(intent);
                }
            }
        });
       IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
       registerReceiver(screenOffReceiver, screenFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(screenOffReceiver);
        watcher.stopWatching();
    }
}
