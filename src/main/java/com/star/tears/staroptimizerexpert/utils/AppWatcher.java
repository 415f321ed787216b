/*
 * startWatching hands over an AppSwitchListener, whose onAppSwitch receives each front package
 * name the watcher reports.
 */
package com.star.tears.staroptimizerexpert.utils;

/**
 * Reports the app that is in front.
 */
public interface AppWatcher {

    void startWatching(AppSwitchListener listener);

    interface AppSwitchListener {
        void onAppSwitch(String packageName);
    }
}
