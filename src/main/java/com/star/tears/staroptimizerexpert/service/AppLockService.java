/*
 * Builds the list of lockable packages: every package that owns a launcher activity, except this
 * app, each named once, saved as JSON through LockListPrefs. All the work happens in onCreate and
 * the service offers no binding. Starting it again while it is alive therefore does not refresh
 * the list.
 */
package com.star.tears.staroptimizerexpert.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

import com.star.tears.staroptimizerexpert.utils.LockListPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Saves the apps that can be locked: the installed packages with a launcher activity, this app
 * left out. AppFirstActivity and AppLockActivity read them from "lockServiceList".
 */
public class AppLockService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        // Null tells the system the service cannot be bound; it is only started.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent launcher = new Intent(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> packages = new ArrayList<>();
        for (ResolveInfo info : getPackageManager().queryIntentActivities(launcher, 0)) {
            String packageName = info.activityInfo.packageName;
            // A package with two launcher activities appears twice in the query results, and the
            // contains check keeps a single entry.
            if (!packageName.equals(getPackageName()) && !packages.contains(packageName)) {
                packages.add(packageName);
            }
        }
        SharedPreferences.Editor editor = getSharedPreferences("lockServiceList", MODE_PRIVATE).edit();
        LockListPrefs.saveList(editor, "lockJson", packages);
        // apply writes to disk in the background, but readers in this process see the new list at
        // once through the shared preferences object.
        editor.apply();
    }
}
