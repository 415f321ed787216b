/*
 * App list entry that can travel inside a Parcel. It holds an icon, package name, label and
 * checked flag, filled through setters. Only checked, label and packageName go into the parcel.
 * The icon does not, and loadAppIcon can fetch it again from the package name through the app-wide
 * PackageManager.
 */
package com.star.tears.staroptimizerexpert.bean;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import com.star.tears.staroptimizerexpert.app.Application;

public class ParcelableAppEntry implements Parcelable {
    private Drawable icon;
    private boolean checked = false;
    private String packageName;
    private String label;


    /**
     * CREATOR rebuilds entries through the Parcel constructor, so an unparceled entry has a null
     * icon.
     */
    public static final Creator<ParcelableAppEntry> CREATOR = new Creator<ParcelableAppEntry>() {
        @Override
        public ParcelableAppEntry createFromParcel(Parcel in) {
            return new ParcelableAppEntry(in);
        }

        @Override
        public ParcelableAppEntry[] newArray(int size) {
            return new ParcelableAppEntry[size];
        }
    };

    public String getPackageName() {
        return packageName;
    }

    /**
     * Returns null when the package is not installed: the lookup error is logged and appIcon keeps
     * its null start value.
     */
    public Drawable loadAppIcon() {
        // Relies on Application.onCreate having already set the instance.
        PackageManager pm = Application.getInstance().getPackageManager();
        Drawable appIcon = null;
        try {
            appIcon = pm.getApplicationInfo(packageName, 0).loadIcon(pm);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appIcon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public ParcelableAppEntry() {

    }


    /**
     * Fields must be read in the same order writeToParcel writes them: checked as a byte, then
     * label, then packageName.
     */
    protected ParcelableAppEntry(Parcel in) {
        checked = in.readByte() != 0;
        label = in.readString();
        packageName = in.readString();
    }

    public boolean isChecked() {
        return checked;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is written as a byte, 1 for true and 0 for false. Any non-zero byte reads back
        // as true.
        dest.writeByte((byte) (checked ? 1 : 0));
        dest.writeString(label);
        dest.writeString(packageName);
    }


}
