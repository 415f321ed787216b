/*
 * Stand-in for the pattern lock widget's listener (see PatternLockView).
 */
package com.andrognito.patternlockview.a;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface a {
    /** A drag has started. */
    void a();

    /** A dot was added; the pattern so far. */
    void a(List<PatternLockView.a> progressPattern);

    /** The finger lifted; the whole pattern. */
    void b(List<PatternLockView.a> pattern);

    /** The pattern was cleared. */
    void b();
}
