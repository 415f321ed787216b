/*
 * Stand-in for the cloud virus-scan SDK's package to scan (see com.trustlook.sdk.a.a): a package
 * name and the path of its APK.
 */
package com.trustlook.sdk.b;

public class d {
    private final String packageName;
    private final String apkPath;

    public d(String packageName, String apkPath) {
        this.packageName = packageName;
        this.apkPath = apkPath;
    }

    /** The package name. */
    public String a() {
        return packageName;
    }

    /** The path of the package's APK. */
    public String b() {
        return apkPath;
    }
}
