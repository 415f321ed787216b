/*
 * Stand-in for the cloud virus-scan SDK's scan result (see com.trustlook.sdk.a.a): a package whose
 * APK is a known threat, and that APK's MD5.
 */
package com.trustlook.sdk.b;

public class b {
    private final String packageName;
    private final String md5;

    public b(String packageName, String md5) {
        this.packageName = packageName;
        this.md5 = md5;
    }

    /** The package name. */
    public String a() {
        return packageName;
    }

    /** The MD5 of the package's APK. */
    public String f() {
        return md5;
    }
}
