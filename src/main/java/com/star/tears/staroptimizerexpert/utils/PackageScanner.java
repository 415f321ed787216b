/*
 * Supplies the package list that scans run over, either freshly from the package manager or from a
 * persistent cache. All work runs in order on one background executor, and callbacks from that
 * work are posted back to the main thread. A preference flag marks the cache as complete:
 * savePackages clears it before writing and sets it after. loadCachedPackages reports null
 * whenever the flag is not set, so callers load afresh instead of reading a partial cache.
 */
package com.star.tears.staroptimizerexpert.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.trustlook.sdk.b.d;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PackageScanner implements ScanEngine.PackageSource {
    private com.trustlook.sdk.a.a sdkClient;
    /**
     * A single thread, so a save submitted before a cache read finishes before that read starts.
     */
    private ExecutorService executor;
    private Handler mainHandler;
    /**
     * The last list read from the cache; later loadCachedPackages calls hand it out immediately.
     */
    private List<d> cachedPackages;

    /**
     * Static, so all instances share one cache store, while each constructor still calls
     * ScanCacheImpl.init with its own context.
     */
    private static ScanCache scanCache;

    static {
        scanCache = new ScanCacheImpl();
    }

    PackageScanner(Context context, com.trustlook.sdk.a.a sdkClient) {
        this.executor = Executors.newSingleThreadExecutor();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.context = context;
        this.sdkClient = sdkClient;
        ScanCacheImpl.init(context);
    }

    private Context context;

    /**
     * 集合打包
     */
    private List<PackageWrapper> wrapPackages(List<d> pkgs) {
        List<PackageWrapper> result = new ArrayList<>();
        for (d pkg : pkgs) {
            result.add(new PackageWrapper(pkg));
        }
        return result;
    }

    /**
     * 获得安装包信息
     */
    private static List<PackageInfo> getInstalledPackages(Context ctx) {
        int retryTime = 0;
        while (retryTime < 3) {
            try {
                return ctx.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS);
            } catch (RuntimeException e) {
                //获取失败，稍后重试
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                Thread.currentThread().interrupt();
            }
            ++retryTime;
        }
        return new ArrayList<>();
    }

    /**
     * 对打包的Java包进行解包
     */
    private List<d> unwrapPackages(List<PackageWrapper> wrapList) {
        // A missing cache entry stays null instead of becoming an empty list, so
        // loadCachedPackages reports it as no cache.
        if (wrapList == null) return null;
        List<d> res = new ArrayList<>();
        for (PackageWrapper w : wrapList) {
            //toSdkPackage安装包的属性操作
            res.add(w.toSdkPackage(sdkClient));
        }
        return res;
    }

    private boolean isCacheSaved() {
        SharedPreferences pref = context.getSharedPreferences("PkgInfoBeanKey", Activity.MODE_PRIVATE);
        //检查缓存
        return pref.getBoolean("PkgInfoBean", false);
    }
    private void clearCacheFlag() {
        SharedPreferences pref = context.getSharedPreferences("PkgInfoBeanKey", Activity.MODE_PRIVATE);
        pref.edit().putBoolean("PkgInfoBean", false).apply();
    }

    private void markCached() {
        SharedPreferences pref = context.getSharedPreferences("PkgInfoBeanKey", Activity.MODE_PRIVATE);
        pref.edit().putBoolean("PkgInfoBean", true).apply();
    }

    @Override
    public void loadPackages(final PackageListCallback callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                //获取安装包
                List<PackageInfo> localList = getInstalledPackages(context);
                final List<d> pkgList = new ArrayList<>();

                // Skips null entries, entries without application info and this app itself, so the
                // app is never part of its own package list.
                for (PackageInfo pi : localList) {
                    if (pi != null && pi.applicationInfo != null) {
                        if (!pi.packageName.equals(context.getPackageName())) {
                            pkgList.add(sdkClient.a(pi.packageName, pi.applicationInfo.publicSourceDir));
                        }
                    }
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onPackagesLoaded(pkgList);
                    }
                });
            }
        });
    }

    @Override
    public void savePackages(List<d> packages, final SaveCompleteCallback callback) {
        // Cleared on the calling thread before the write is queued, so a cache read made before
        // the write finishes sees no cache.
        clearCacheFlag();
        final List<d> pkgList = packages;
        executor.submit(new Runnable() {
            @Override
            public void run() {
                //缓存集合
                scanCache.forKey("PkgInfoBean").save(wrapPackages(pkgList));
                //标记缓存已经保存
                markCached();
                if (callback != null) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSaveComplete();
                        }
                    });
                }
            }
        });
    }

    @Override
    public void loadCachedPackages(final PackageListCallback callback) {
        // With no complete cache, the callback gets null at once on the calling thread. When a
        // list was read earlier, the callback runs twice: at once with the held list, then again
        // after the cache is reread.
        if (!isCacheSaved()) {
            callback.onPackagesLoaded(null);
        } else {
            if (cachedPackages != null) {
                callback.onPackagesLoaded(cachedPackages);
            }
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    //获取缓存的key标记
                    List<PackageWrapper> packages = scanCache.read("PkgInfoBean");
                    // The worker assigns the field under the instance lock, and the posted
                    // callback below reads the field, not a local copy.
                    synchronized (PackageScanner.this) {
                        //解包缓存的包
                        cachedPackages = unwrapPackages(packages);
                    }
                    //将结果返回给外部
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onPackagesLoaded(cachedPackages);
                        }
                    });
                }
            });
        }
    }
}
