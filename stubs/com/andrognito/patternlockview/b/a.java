/*
 * Stand-in for the pattern lock widget's helper (see PatternLockView).
 */
package com.andrognito.patternlockview.b;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class a {
    /** The pattern as its dot numbers in drawing order, one character each. */
    public static String a(PatternLockView view, List<PatternLockView.a> pattern) {
        StringBuilder result = new StringBuilder();
        for (PatternLockView.a dot : pattern) result.append(dot.a());
        return result.toString();
    }
}
