/*
 * Saving goes through an Entry obtained for a key, and read with that same key returns what the
 * entry last saved.
 */
package com.star.tears.staroptimizerexpert.utils;

import java.util.List;

/**
 * Lists of packages kept under a key across starts.
 */
public interface ScanCache {

    Entry forKey(String key);

    /** The list saved under the key, or null when there is none. */
    List<PackageWrapper> read(String key);

    interface Entry {
        void save(List<PackageWrapper> packages);
    }
}
