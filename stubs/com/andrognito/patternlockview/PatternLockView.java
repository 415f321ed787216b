/*
 * Stand-in for the pattern lock widget, which no registry here serves: a 3 x 3 grid of dots that
 * builds a pattern from a touch drag across them and tells its listeners.
 */
package com.andrognito.patternlockview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.andrognito.patternlockview.listener.PatternLockViewListener;

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {
    private static final int SIZE = 3;
    private final List<Dot> pattern = new ArrayList<>();
    private final List<PatternLockViewListener> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** One dot of the grid. */
    public static class Dot {
        private final int row;
        private final int column;

        Dot(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /** The dot's number, 0 to 8, row by row. */
        public int getId() {
            return row * SIZE + column;
        }
    }

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        // The widget's layout attributes, such as its dot count, are not read in this stub, so the
        // grid is always 3 by 3; the library reads them from the attribute set.
        super(context, attrs);
    }

    /** Clears the pattern. */
    public void clearPattern() {
        pattern.clear();
        invalidate();
        for (PatternLockViewListener listener : listeners) listener.onCleared();
    }

    public void addPatternLockListener(PatternLockViewListener listener) {
        listeners.add(listener);
    }

    /** The dot under (x, y), or null when the point is between dots. */
    private Dot dotAt(float x, float y) {
        float cellWidth = getWidth() / (float) SIZE;
        float cellHeight = getHeight() / (float) SIZE;
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        if (column < 0 || column >= SIZE || row < 0 || row >= SIZE) return null;
        float dx = x - (column + 0.5f) * cellWidth;
        float dy = y - (row + 0.5f) * cellHeight;
        float radius = Math.min(cellWidth, cellHeight) / 3;
        return dx * dx + dy * dy <= radius * radius ? new Dot(row, column) : null;
    }

    private boolean contains(Dot dot) {
        for (Dot selected : pattern) if (selected.getId() == dot.getId()) return true;
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                for (PatternLockViewListener listener : listeners) listener.onStarted();
                // Falls through: the first touch may already be on a dot.
            case MotionEvent.ACTION_MOVE:
                Dot dot = dotAt(event.getX(), event.getY());
                if (dot != null && !contains(dot)) {
                    pattern.add(dot);
                    invalidate();
                    for (PatternLockViewListener listener : listeners) listener.onProgress(new ArrayList<>(pattern));
                }
                return true;
            case MotionEvent.ACTION_UP:
                for (PatternLockViewListener listener : listeners) listener.onComplete(new ArrayList<>(pattern));
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellWidth = getWidth() / (float) SIZE;
        float cellHeight = getHeight() / (float) SIZE;
        for (int i = 0; i < SIZE * SIZE; i++) {
            Dot dot = new Dot(i / SIZE, i % SIZE);
            paint.setColor(contains(dot) ? Color.parseColor("#4FC3F7") : Color.WHITE);
            canvas.drawCircle((dot.column + 0.5f) * cellWidth, (dot.row + 0.5f) * cellHeight,
                    Math.min(cellWidth, cellHeight) / 8, paint);
        }
    }
}
