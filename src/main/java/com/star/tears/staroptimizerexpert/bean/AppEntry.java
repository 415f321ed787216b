/*
 * Mutable holder for one app's icon, package name, display label and checked flag. Fields are
 * filled through setters after the empty constructor, checked starts false, and only icon, package
 * name and checked state can be read back.
 */
package com.star.tears.staroptimizerexpert.bean;

import android.graphics.drawable.Drawable;

public class AppEntry {
    private Drawable icon;
    private boolean checked=false;
    private String packageName;
    private String label;

    public AppEntry(){

    }

    public void setIcon(Drawable icon){
        this.icon=icon;
    }

    public void setPackageName(String packageName){
        this.packageName=packageName;
    }

    public void setChecked(boolean checked){
        this.checked=checked;
    }

    public boolean isChecked() {
        return checked;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setLabel(String label) {
        this.label=label;
    }

    public Drawable getIcon() {
        return icon;
    }


}
