/*
 * Scans running processes once per service instance, on a background thread, and builds four
 * results. It collects one icon per process whose package resolves. For each non-system package it
 * adds an icon, an entry in each of two bean lists, and its private dirty memory in bytes summed
 * over its processes. Clients bind, reach the instance through LocalBinder and register listeners.
 * When the scan ends, a runnable posted to the main looper sets loaded and calls the listeners
 * registered so far. A listener registered after that is called at once by its setter with the
 * same lists.
 */
package com.star.tears.staroptimizerexpert.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.b.a.process.ProcessScanner;
import com.b.a.process.stat.ProcessInfo;
import com.star.tears.staroptimizerexpert.app.Application;
import com.star.tears.staroptimizerexpert.bean.AppEntry;
import com.star.tears.staroptimizerexpert.bean.LabeledAppEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProgressAppService extends Service {
    public ProgressAppService() {
    }
    /**
     * Filled once per process rather than per package, so a package running two processes has its
     * icon here twice; system packages are included.
     */
    private List<Drawable> allIcons;//所有图标的集合
    private List<Drawable> userIcons;//用户安装应用程序的集合
    private List<LabeledAppEntry> appEntries;//用户安装的除系统应用程序的APP对象集合
    private List<AppEntry> appInfos;//用户安装的除系统应用程序的APP对象集合
    /**
     * Keyed by package name with values in bytes; it also records which user packages already have
     * entries, which the containsKey check below relies on.
     */
    private Map<String, Long> memoryUsage;//APP使用内存集合
    /**
     * Set only inside the runnable posted to the main looper; before that the result lists are
     * still null or being filled by the worker thread.
     */
    private boolean loaded = false;
    Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Returned from onBind so a client in the same process can cast the binder and call this
     * service instance directly to register listeners.
     */
    public class LocalBinder extends Binder {
        public ProgressAppService getService() {
            return ProgressAppService.this;
        }
    }

    public interface MemoryListener {//内存使用情况回调
        void onMemoryLoaded(Map<String, Long> memory);
    }
    private MemoryListener memoryListener;

    public interface IconListener {
        void onIconsLoaded(List<Drawable> icons);
    }
    private IconListener iconListener;//所有图标的回调

    public interface AppEntryListener {
        void onAppEntriesLoaded(List<LabeledAppEntry> entries);
    }
    private AppEntryListener appEntryListener;//APP信息回调

    public interface AppInfoListener {
        void onAppInfosLoaded(List<AppEntry> appInfos);
    }
    private AppInfoListener appInfoListener;//APP信息回调

    public interface UserIconListener {
        void onUserIconsLoaded(List<Drawable> icons);
    }
    private UserIconListener userIconListener;//用户安装的应用程序的图标的回调


    /**
     * All five setters follow this pattern: store the listener and, if the scan already finished,
     * deliver the existing list right away; a new listener replaces the old one, and passing null
     * once loaded throws.
     */
    public void setAppInfoListener(AppInfoListener appInfoListener) {
        this.appInfoListener = appInfoListener;
        if (loaded) appInfoListener.onAppInfosLoaded(appInfos);
    }

    public void setIconListener(IconListener iconListener) {
        this.iconListener = iconListener;
        if (loaded) iconListener.onIconsLoaded(allIcons);
    }

    public void setUserIconListener(UserIconListener userIconListener) {
        this.userIconListener = userIconListener;
        if (loaded) userIconListener.onUserIconsLoaded(userIcons);
    }

    public void setAppEntryListener(AppEntryListener appEntryListener) {
        this.appEntryListener = appEntryListener;
        if (loaded) appEntryListener.onAppEntriesLoaded(appEntries);
    }

    public void setMemoryListener(MemoryListener memoryListener) {
        this.memoryListener = memoryListener;
        if(loaded) memoryListener.onMemoryLoaded(memoryUsage);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder, but every one of them returns the same service instance.
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        //新建多线程，进行耗时的任务
        new Thread(new Runnable() {
            // Bytes for the process currently being handled; being a field of the runnable, it is
            // overwritten for each process in turn.
            private long memory;

            @Override
            public void run() {
                List<ProcessInfo> processes = ProcessScanner.listProcesses();//运行时进程集合
                ActivityManager activityManager = (ActivityManager) getApplication().getSystemService(ACTIVITY_SERVICE);
                // The lists are created on the worker thread, so until this runs every result
                // field is null.
                allIcons = new ArrayList<>();
                userIcons = new ArrayList<>();
                appEntries = new ArrayList<>();
                appInfos = new ArrayList<>();
                memoryUsage = new HashMap<>();
                for (int i = 0; i < processes.size(); i++) {
                    ProcessInfo processInfo = processes.get(i);
                    try {
                        // A package that cannot be resolved throws NameNotFoundException, which
                        // skips the whole process: no icon, entry or memory is recorded for it.
                        PackageInfo packageInfo = processInfo.getPackageInfo(Application.getInstance(), 0);
                        String packageName = packageInfo.packageName;
                        try {
                            // getTotalPrivateDirty reports kilobytes, so multiplying by 1024
                            // stores bytes; for example 2048 kB becomes 2097152 bytes.
                            memory = activityManager.getProcessMemoryInfo(new int[]{processInfo.stat().getPid()
                            })[0].getTotalPrivateDirty() * 1024;
                        } catch (IOException e) {
                            // The process is gone, so it adds no memory; the last process's value
                            // is not carried over.
                            memory = 0;
                            e.printStackTrace();
                        }
                        PackageManager packageManager = Application.getInstance().getPackageManager();
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                        //图标
                        allIcons.add(applicationInfo.loadIcon(packageManager));
                        //用户安装的应用程序
                        if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) <= 0) {
                            //如果不包含当前包名，则
                            if (!memoryUsage.containsKey(packageName)) {
                                // Reached only for a package with the system flag clear that has
                                // no map entry yet, so each user package gets one icon in
                                // userIcons and one item in each bean list however many processes
                                // it runs.
                                PackageManager pm = Application.getInstance().getPackageManager();
                                ApplicationInfo userAppInfo = pm.getApplicationInfo(packageName, 0);
                                userIcons.add(userAppInfo.loadIcon(pm));
                                LabeledAppEntry entry = new LabeledAppEntry();
                                AppEntry appInfo = new AppEntry();
                                entry.setPackageName(userAppInfo.loadLabel(pm).toString());
                                entry.setIcon(userAppInfo.loadIcon(pm));
                                entry.setLabel(packageName);
                                appInfo.setPackageName(userAppInfo.loadLabel(pm).toString());
                                appInfo.setIcon(userAppInfo.loadIcon(pm));
                                appInfo.setLabel(packageName);
                                appEntries.add(entry);
                                appInfos.add(appInfo);
                                // Adding the key marks the package as seen, so later processes of
                                // the same package take the else branch.
                                memoryUsage.put(packageName, memory);
                            } else {
                                // Adds this process's bytes to the package total; for example a
                                // main process at 30 MB and a second one at 10 MB leave 40 MB for
                                // the package.
                                memoryUsage.put(packageName, memoryUsage.get(packageName) + memory);
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                //操作完成以后在UI线程更新数据
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Set here on the main thread, where the setters run, so a listener is
                        // called either below or by its setter, never by both.
                        loaded = true;
                        // Listeners are called in a fixed order (entries, infos, memory, all
                        // icons, user icons), and only those registered at this moment are called
                        // here.
                        if (appEntryListener != null) {
                            appEntryListener.onAppEntriesLoaded(appEntries);
                        }
                        if(appInfoListener != null) {
                            appInfoListener.onAppInfosLoaded(appInfos);
                        }
                        if(memoryListener != null) {
                            memoryListener.onMemoryLoaded(memoryUsage);
                        }
                        if (iconListener != null) {
                            iconListener.onIconsLoaded(allIcons);
                        }
                        if (userIconListener != null) {
                            userIconListener.onUserIconsLoaded(userIcons);
                        }
                    }
                });
            }
        }).start();
    }
}
