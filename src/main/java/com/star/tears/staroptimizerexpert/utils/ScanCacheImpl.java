/*
 * Serializes each saved list as an ArrayList into a file named after its key, under the app's
 * files directory, and deserializes it on read. The directory is a static field set by init and
 * shared by every instance, so init must run before any save or read. A key must also be usable as
 * a file name.
 */
package com.star.tears.staroptimizerexpert.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ScanCache in files of the app's own storage, one file per key.
 */
public class ScanCacheImpl implements ScanCache {
    private static File cacheDir;

    public static void init(Context context) {
        cacheDir = new File(context.getFilesDir(), "scan_cache");
        // mkdirs creates the folder on first use and leaves an existing one as it is.
        cacheDir.mkdirs();
    }

    @Override
    public Entry forKey(final String key) {
        return new Entry() {
            @Override
            public void save(List<PackageWrapper> packages) {
                try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(cacheDir, key)))) {
                    // Copying into an ArrayList makes the written object serializable whatever
                    // List type the caller passed; each save replaces the file's previous content.
                    out.writeObject(new ArrayList<>(packages));
                } catch (IOException e) {
                    // A failed write is only logged, and save returns normally either way, so
                    // callers cannot tell it failed.
                    e.printStackTrace();
                }
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<PackageWrapper> read(String key) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(cacheDir, key)))) {
            return (List<PackageWrapper>) in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            // A missing file, a damaged one or a changed class all give null, the same answer as a
            // key never saved. The cast is unchecked, so wrong element types show up only when
            // elements are used.
            return null;
        }
    }
}
