/*
 * Declares the scan entry points and the package source that lists installed packages and caches
 * them. Every scan call answers through its ScanResultListener with either onScanResult or
 * onScanError. The package source reports asynchronously through callbacks rather than return
 * values.
 */
package com.star.tears.staroptimizerexpert.utils;

import com.trustlook.sdk.b.b;
import com.trustlook.sdk.b.d;

import java.util.List;

/**
 * Virus scanning of installed packages. Results come back on the main thread.
 */
public interface ScanEngine {

    PackageSource getPackageSource();

    /**
     * VirusScanEngine uses the priority as the worker thread's priority, so it must lie between
     * Thread.MIN_PRIORITY and Thread.MAX_PRIORITY (1 to 10), or setPriority throws
     * IllegalArgumentException.
     */
    void scanPackage(String packageName, ScanResultListener listener, int priority);

    void scanPackages(List<d> packages, ScanResultListener listener, int priority);

    void scanCachedPackages(List<d> packages, ScanResultListener listener, int priority);

    interface ScanResultListener {
        /** One result for each infected package; empty when all are clean. */
        void onScanResult(List<b> results);

        void onScanError(String message);
    }

    /**
     * Lists the installed packages and keeps that list in a cache.
     */
    interface PackageSource {
        void loadPackages(PackageListCallback callback);

        /**
         * Completion comes through SaveCompleteCallback rather than a return value, so saving may
         * finish after the call returns.
         */
        void savePackages(List<d> packages, SaveCompleteCallback callback);

        void loadCachedPackages(PackageListCallback callback);

        interface PackageListCallback {
            void onPackagesLoaded(List<d> packages);
        }

        interface SaveCompleteCallback {
            void onSaveComplete();
        }
    }
}
