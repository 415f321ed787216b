/*
 * Keeps a growing list of threats found by a scan engine. On creation it registers for package
 * installs and scans each new package on its own. It also runs a startup scan over either the
 * package list cached by the engine's package source or, when no cache exists, a freshly loaded
 * list that is also saved. A scan result becomes a ThreatItem with package name, label, MD5 and a
 * virus name looked up by that MD5. Results whose package the package manager no longer knows are
 * dropped. Bound clients get the service through VirusBinder and read the list with getVirusInfos.
 */
package com.star.tears.staroptimizerexpert.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import com.star.tears.staroptimizerexpert.app.Application;
import com.star.tears.staroptimizerexpert.utils.ScanEngine;
import com.star.tears.staroptimizerexpert.utils.ThreatItem;
import com.star.tears.staroptimizerexpert.utils.VirusScanEngine;
import com.trustlook.sdk.b.b;
import com.trustlook.sdk.b.d;

import java.util.ArrayList;
import java.util.List;

public class VirusService extends Service  {

    /**
     * Only appended to, by the scan callbacks; nothing clears it, so it holds every threat found
     * since onCreate, and a package reported by two scans appears twice.
     */
    private List<ThreatItem> virusInfos;
    private ScanEngine scanEngine;

    /**
     * Returns the field itself, so a caller sees items that scans still running add later.
     */
    public List<ThreatItem> getVirusInfos() {
        return virusInfos;
    }

    public VirusService() {

    }

    /**
     * Lets a client in the same process get this service instance from the binder returned by
     * onBind.
     */
    public class VirusBinder extends Binder {
        public VirusService getService() {
            return VirusService.this;
        }
    }

    private BroadcastReceiver packageAddedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Install broadcasts carry a package: URI, so its scheme-specific part is the name of
            // the installed package.
            if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                String packageName = intent.getData().getSchemeSpecificPart();
                scanEngine.scanPackage(packageName, new ScanEngine.ScanResultListener() {
                    @Override
                    public void onScanResult(List<b> results) {
                        // Only the first result is used because this scan covers one package; an
                        // empty list means nothing was reported.
                        if (!results.isEmpty()) {
                            b result = results.get(0);
                            //初始化包管理器
                            PackageManager pm = Application.getInstance().getPackageManager();
                            //获取应用程序的信息
                            try {
                                // Looking the package up again drops a result for a package that
                                // is gone by now; the NameNotFoundException skips only this
                                // result.
                                ApplicationInfo applicationInfo = pm.getApplicationInfo(result.a(), 0);
                                //创建对象
                                ThreatItem item = new ThreatItem();
                                //赋值包名
                                item.setPackageName(result.a());
                                //赋值label
                                item.setLabel(applicationInfo.loadLabel(pm).toString());
                                //赋值MD5
                                item.setMd5(result.f());
                                //赋值病毒名称
                                item.setVirusName(VirusScanEngine.getVirusName(Application.getInstance(), result.f()));
                                //添加对象到集合
                                virusInfos.add(item);
                            } catch (PackageManager.NameNotFoundException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    @Override
                    public void onScanError(String message) {
                    }
                }, 7);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new VirusBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before the receiver and the startup scan are set up, so every callback has a
        // list to append to.
        virusInfos = new ArrayList<>();
        scanEngine = new VirusScanEngine(this);
        IntentFilter newPkgFilter =
                new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        // Without the package data scheme the filter would not match install broadcasts, which
        // always carry package: URIs.
        newPkgFilter.addDataScheme("package");
        registerReceiver(packageAddedReceiver, newPkgFilter);
        // Declared final so the nested callbacks can use it for the follow-up load and save.
        final ScanEngine.PackageSource source = scanEngine.getPackageSource();
        source.loadCachedPackages(new ScanEngine.PackageSource.PackageListCallback() {
            @Override
            public void onPackagesLoaded(List<d> packages) {
                // Null and empty both mean no usable cache, so the full installed list is loaded
                // instead.
                if (packages == null || packages.isEmpty()) {
                    source.loadPackages(new ScanEngine.PackageSource.PackageListCallback() {
                        @Override
                        public void onPackagesLoaded(List<d> pkgList) {
                            // The save is started but not awaited: the scan below starts at once,
                            // and the completion callback does nothing.
                            source.savePackages(pkgList, new ScanEngine.PackageSource.SaveCompleteCallback() {
                                @Override
                                public void onSaveComplete() {

                                }
                            });
                            scanEngine.scanPackages(pkgList, new ScanEngine.ScanResultListener() {
                                @Override
                                public void onScanResult(List<b> results) {
                                    // Unlike the install scan, every result in the list is turned
                                    // into an item here.
                                    for (b result : results) {
                                        //初始化包管理器
                                        PackageManager pm = Application.getInstance().getPackageManager();
                                        //获取应用程序的信息
                                        try {
                                            ApplicationInfo applicationInfo = pm.getApplicationInfo(result.a(), 0);
                                            //创建对象
                                            ThreatItem item = new ThreatItem();
                                            //赋值包名
                                            item.setPackageName(result.a());
                                            //赋值label
                                            item.setLabel(applicationInfo.loadLabel(pm).toString());
                                            //赋值MD5
                                            item.setMd5(result.f());
                                            //赋值病毒名称
                                            item.setVirusName(VirusScanEngine.getVirusName(Application.getInstance(), result.f()));
                                            //添加对象到集合
                                            virusInfos.add(item);
                                        } catch (PackageManager.NameNotFoundException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                @Override
                                public void onScanError(String message) {
                                }
                            }, 7);
                        }
                    });
                } else {
                    // With a cache present, the cached list is scanned as is; it is neither
                    // reloaded from the package manager nor saved again.
                    scanEngine.scanCachedPackages(packages, new ScanEngine.ScanResultListener() {
                        @Override
                        public void onScanResult(List<b> results) {
                            for (b result : results) {
                                //初始化包管理器
                                PackageManager pm = Application.getInstance().getPackageManager();
                                //获取应用程序的信息
                                try {
                                    ApplicationInfo applicationInfo = pm.getApplicationInfo(result.a(), 0);
                                    //创建对象
                                    ThreatItem item = new ThreatItem();
                                    //赋值包名
                                    item.setPackageName(result.a());
                                    //赋值label
                                    item.setLabel(applicationInfo.loadLabel(pm).toString());
                                    //赋值MD5
                                    item.setMd5(result.f());
                                    //赋值病毒名称
                                    item.setVirusName(VirusScanEngine.getVirusName(Application.getInstance(), result.f()));
                                    //添加对象到集合
                                    virusInfos.add(item);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        @Override
                        public void onScanError(String message) {
                        }
                    }, 7);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate so no install broadcast reaches a
        // destroyed service.
        unregisterReceiver(packageAddedReceiver);
    }
}
