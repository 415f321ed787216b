/*
 * Stand-in for the client of the cloud virus-scan SDK, which no registry here serves. It does the
 * scan on the device: the MD5 of a package's APK file, looked up in the signature list
 * signatures.txt shipped beside this SDK ("md5 name" lines).
 */
package com.trustlook.sdk.a;

import com.trustlook.sdk.b.b;
import com.trustlook.sdk.b.d;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public class a {
    private static Map<String, String> signatures;

    /** The package to scan, with the path of its APK. */
    public d a(String packageName, String apkPath) {
        return new d(packageName, apkPath);
    }

    /** Scans one package: a result when its APK is a known threat, null when it is clean. */
    public b a(d pkg) throws IOException {
        String md5 = md5(pkg.b());
        return b(md5) == null ? null : new b(pkg.a(), md5);
    }

    /** The name of the threat with this MD5, or null when none has it. */
    public synchronized String b(String md5) {
        if (signatures == null) {
            signatures = new HashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    com.trustlook.sdk.a.a.class.getResourceAsStream("/com/trustlook/sdk/signatures.txt"),
                    StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    String[] parts = line.trim().split("\\s+", 2);
                    if (!line.startsWith("#") && parts.length == 2) signatures.put(parts[0].toLowerCase(), parts[1]);
                }
            } catch (IOException e) {
                throw new IllegalStateException("signature list unreadable", e);
            }
        }
        return signatures.get(md5);
    }

    private static String md5(String path) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(path)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) digest.update(buffer, 0, n);
        }
        StringBuilder hex = new StringBuilder();
        for (byte x : digest.digest()) hex.append(String.format("%02x", x));
        return hex.toString();
    }
}
