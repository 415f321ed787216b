/*
 * Static helpers that build an explicit Intent for a target activity class, add zero, one or two
 * extras, and start it from the given Context.
 */
package com.star.tears.staroptimizerexpert.navigation;

import android.content.Context;
import android.content.Intent;

public class Navigator {

    public static void startActivity(Context context, Class to) {
        Intent intent = new Intent(context, to);
        context.startActivity(intent);
    }

    /**
     * The value is stored as an int, so the target reads it with getIntExtra under the same key.
     */
    public static void startActivityWithExtra(Context context, Class to,
                                              String key, int value) {
        Intent intent = new Intent(context, to);
        intent.putExtra(key, value);
        context.startActivity(intent);
    }

    /**
     * The second value is stored as a long, so the target must read it with getLongExtra; reading
     * it with getIntExtra returns the default instead.
     */
    public static void startActivityWithExtras(Context context, Class to,
                                               String firstKey, int firstValue,
                                               String secondKey, long secondValue) {
        Intent intent = new Intent(context, to);
        intent.putExtra(firstKey, firstValue);
        intent.putExtra(secondKey, secondValue);
        context.startActivity(intent);
    }
}
