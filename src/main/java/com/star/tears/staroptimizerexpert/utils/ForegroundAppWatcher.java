/*
 * Polls for the foreground package about every two seconds on its own thread and reports it
 * through an AppSwitchListener. Above API level LOLLIPOP the package comes from usage statistics;
 * otherwise it comes from the running task list. Launcher packages (loaded when polling starts),
 * this app's own package and empty results are not reported. Any other package is reported again
 * on every poll while it stays in front, so listeners must filter repeats themselves.
 * startWatching starts the loop and stopWatching ends it.
 */
package com.star.tears.staroptimizerexpert.utils;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ForegroundAppWatcher implements AppWatcher {

    private Context context;
    /**
     * One flag per watcher, so stopping one watcher ends only its own polling thread.
     */
    private volatile boolean scanning;
    private AppSwitchListener listener;
    private Set<String> ignoredPackages = new HashSet<>();
    /**
     * Packages that answer a HOME intent; filled on the polling thread before the first poll.
     */
    private Set<String> homePackages = new HashSet<>();
    
    public ForegroundAppWatcher(Context context) {
        this.context = context;
    }

    /**
     * Runs on the polling thread, so the listener is called off the main thread.
     */
    private void notifyForeground(String pkgName) {
        if (!ignoredPackages.contains(pkgName)
                && !isHomePackage(pkgName)) {
            listener.onAppSwitch(pkgName);
        }
    }

    private boolean isHomePackage(String packageName) {
        return homePackages.contains(packageName);
    }
    /**
     * Every activity answering MAIN with CATEGORY_HOME and the default category counts, so each
     * installed launcher is treated as home, not just the current one.
     */
    private void loadHomePackages() {
        homePackages.clear();
        PackageManager pm = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo info : resolveInfos) {
            homePackages.add(info.activityInfo.packageName);
        }
    }

    private String getForegroundPackage() {
        //高于5.0使用统计查询方法
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP ?
                getTopPackageFromUsageStats() : getTopPackageFromTasks();
    }

    private String getTopPackageFromUsageStats() {
        // Stays empty when no record is found, which the polling loop treats as nothing to report.
        String topPkgName = "";
        final int maxDelaySec = 3;
        final long end = System.currentTimeMillis();
        // Only apps used in the last three seconds are considered; for example, at end = 10000 ms,
        // begin is 7000 ms.
        final long begin = end - 1000L * maxDelaySec;
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        if (usageStatsManager != null) {
            List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, begin, end);
            if (usageStatsList != null && !usageStatsList.isEmpty()) {
                UsageStats latestUsageStats = null;

                //取最近使用的记录
                for (final UsageStats usageStats : usageStatsList) {
                    if (latestUsageStats != null) {
                        if (latestUsageStats.getLastTimeUsed() >= usageStats.getLastTimeUsed()) {
                            continue;
                        }
                    }
                    latestUsageStats = usageStats;
                }
                if (latestUsageStats != null) topPkgName = latestUsageStats.getPackageName();
            }
        } else throw new AssertionError("not found UsageStatsManager.");
        return topPkgName;
    }
    private String getTopPackageFromTasks() {
        //查询正在运行的活动
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        if (activityManager != null) {
            // Only one task is requested, and its top activity's package is taken as the
            // foreground package.
            List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);
            return taskInfos.get(0).topActivity.getPackageName();
        } else throw new AssertionError("not found ActivityManager.");
    }


    public void startWatching(final AppSwitchListener listener) {
        // Set before the thread starts, so a stopWatching call made before the thread runs is not
        // overwritten and still ends the loop.
        scanning = true;
        this.listener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadHomePackages();
                while (scanning) {
                    //存放前景包名
                    String forePackage = getForegroundPackage();
                    // Skips this app's own package, so showing this app's own screens over another
                    // app does not count as a switch.
                    if (!TextUtils.isEmpty(forePackage) && !forePackage.equals(context.getPackageName())) {
                        notifyForeground(forePackage);
                    }
                    try {
                        // The two-second pause bounds how late a switch is noticed and how often
                        // the listener can fire.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }).start();
    }

    /** Ends the polling thread after its current wait. */
    public void stopWatching() {
        scanning = false;
    }

}
