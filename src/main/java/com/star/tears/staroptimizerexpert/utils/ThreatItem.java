/*
 * Holds four strings set one by one after a scan, and each field stays null until its setter runs.
 * The getters use display names: getAppName returns the label, getFirstDetail the virus name and
 * getSecondDetail the MD5.
 */
package com.star.tears.staroptimizerexpert.utils;

/**
 * One infected package found by a scan.
 */
public class ThreatItem {
    private String packageName;
    private String label;
    private String md5;
    private String virusName;

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setVirusName(String virusName) {
        this.virusName = virusName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return label;
    }

    public String getFirstDetail() {
        return virusName;
    }

    public String getSecondDetail() {
        return md5;
    }
}
