/*
 * scanPackage looks up the package's APK path in the PackageManager. It turns the name and path
 * into one element through sdkClient.a and passes that element to scanPackages, which
 * scanCachedPackages also calls unchanged. scanPackages starts a new thread per call, passes each
 * element to sdkClient.a and posts the outcome through mainHandler. One sdkClient is shared by
 * every worker thread and by packageScanner, which serves as the PackageSource.
 */
package com.star.tears.staroptimizerexpert.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.trustlook.sdk.b.b;
import com.trustlook.sdk.b.d;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ScanEngine on the scan SDK's client. Each scan runs on its own thread, at the given priority,
 * and delivers on the main thread.
 */
public class VirusScanEngine implements ScanEngine {
    private Context context;
    private com.trustlook.sdk.a.a sdkClient = new com.trustlook.sdk.a.a();
    private PackageScanner packageScanner;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    public VirusScanEngine(Context context) {
        this.context = context;
        this.packageScanner = new PackageScanner(context, sdkClient);
    }

    /**
     * The name of the threat with this MD5, from the SDK's signatures.
     */
    public static String getVirusName(Context context, String md5) {
        // Uses a fresh client rather than an engine's sdkClient, so it can be called statically
        // without constructing an engine.
        return new com.trustlook.sdk.a.a().b(md5);
    }

    @Override
    public PackageSource getPackageSource() {
        return packageScanner;
    }

    @Override
    public void scanPackage(String packageName, ScanResultListener listener, int priority) {
        try {
            // publicSourceDir is the full path of the package's installed APK as other apps can
            // read it.
            String apkPath = context.getPackageManager().getApplicationInfo(packageName, 0).publicSourceDir;
            scanPackages(Collections.singletonList(sdkClient.a(packageName, apkPath)), listener, priority);
        } catch (PackageManager.NameNotFoundException e) {
            // Reported directly on the caller's thread, unlike scanPackages' posted callbacks, and
            // no worker thread is started.
            listener.onScanError("Package not found: " + packageName);
        }
    }

    /**
     * A package whose APK can't be read ends the scan with onScanError.
     */
    @Override
    public void scanPackages(final List<d> packages, final ScanResultListener listener, int priority) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                final List<b> threats = new ArrayList<>();
                String error = null;
                try {
                    for (d pkg : packages) {
                        b result = sdkClient.a(pkg);
                        // Null returns are skipped, so only non-null results reach the listener;
                        // an empty packages list yields an empty result list.
                        if (result != null) threats.add(result);
                    }
                } catch (IOException e) {
                    // The first IOException ends the loop, and results found before it are
                    // dropped, because only the error is delivered.
                    error = e.getMessage();
                }
                // The anonymous Runnable can capture only effectively final locals, and error is
                // reassigned above, hence this final copy.
                final String reason = error;
                // Exactly one callback is posted per scanPackages call, and it runs on the main
                // looper whichever thread started the scan.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (reason == null) {
                            listener.onScanResult(threats);
                        } else {
                            listener.onScanError(reason);
                        }
                    }
                });
            }
        });
        // setPriority accepts only 1 to 10; any other value throws here, on the caller's thread,
        // before the worker starts.
        worker.setPriority(priority);
        worker.start();
    }

    @Override
    public void scanCachedPackages(List<d> packages, ScanResultListener listener, int priority) {
        scanPackages(packages, listener, priority);
    }
}
