/*
 * Stand-in for the pattern lock widget's helper (see PatternLockView).
 */
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {
    /** The pattern as its dot numbers in drawing order, one character each. */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        StringBuilder result = new StringBuilder();
        // Ignores the view; the library reads its dot count.
        for (PatternLockView.Dot dot : pattern) result.append(dot.getId());
        return result.toString();
    }
}
