/*
 * Keeps the two strings returned by pkg.a() and pkg.b(), so the scan cache writes plain
 * Serializable strings. toSdkPackage passes them back to sdkClient.a and returns its result.
 */
package com.star.tears.staroptimizerexpert.utils;

import com.trustlook.sdk.b.d;

import java.io.Serializable;

/**
 * What the scan cache keeps of one package: its name and the path of its APK.
 */
public class PackageWrapper implements Serializable {
    private String packageName;
    private String apkPath;

    public PackageWrapper(d pkg) {
        this.packageName = pkg.a();
        this.apkPath = pkg.b();
    }

    public d toSdkPackage(com.trustlook.sdk.a.a sdkClient) {
        return sdkClient.a(packageName, apkPath);
    }
}
