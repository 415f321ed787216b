/*
 * Mutable holder for one app's icon, package name, display label and checked flag, with a getter
 * and setter for each except the icon's setter-only pairing. It is filled field by field after the
 * empty constructor, and checked starts false.
 */
package com.star.tears.staroptimizerexpert.bean;

import android.graphics.drawable.Drawable;

public class LabeledAppEntry {
    private Drawable icon;
    private boolean checked=false;
    private String packageName;
    private String label;

    public LabeledAppEntry(){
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

    public String getLabel() {
        return label;
    }
}
