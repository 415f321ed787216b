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

import java.util.ArrayList;
import java.util.List;

public class PatternLockView extends View {
    private static final int SIZE = 3;
    private final List<a> pattern = new ArrayList<>();
    private final List<com.andrognito.patternlockview.a.a> listeners = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** One dot of the grid. */
    public static class a {
        private final int row;
        private final int column;

        a(int row, int column) {
            this.row = row;
            this.column = column;
        }

        /** The dot's number, 0 to 8, row by row. */
        public int a() {
            return row * SIZE + column;
        }
    }

    public PatternLockView(Context context) {
        this(context, null);
    }

    public PatternLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Clears the pattern. */
    public void a() {
        pattern.clear();
        invalidate();
        for (com.andrognito.patternlockview.a.a listener : listeners) listener.b();
    }

    public void a(com.andrognito.patternlockview.a.a listener) {
        listeners.add(listener);
    }

    /** The dot under (x, y), or null when the point is between dots. */
    private a dotAt(float x, float y) {
        float cellWidth = getWidth() / (float) SIZE;
        float cellHeight = getHeight() / (float) SIZE;
        int column = (int) (x / cellWidth);
        int row = (int) (y / cellHeight);
        if (column < 0 || column >= SIZE || row < 0 || row >= SIZE) return null;
        float dx = x - (column + 0.5f) * cellWidth;
        float dy = y - (row + 0.5f) * cellHeight;
        float radius = Math.min(cellWidth, cellHeight) / 3;
        return dx * dx + dy * dy <= radius * radius ? new a(row, column) : null;
    }

    private boolean contains(a dot) {
        for (a selected : pattern) if (selected.a() == dot.a()) return true;
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pattern.clear();
                for (com.andrognito.patternlockview.a.a listener : listeners) listener.a();
                // Falls through: the first touch may already be on a dot.
            case MotionEvent.ACTION_MOVE:
                a dot = dotAt(event.getX(), event.getY());
                if (dot != null && !contains(dot)) {
                    pattern.add(dot);
                    invalidate();
                    for (com.andrognito.patternlockview.a.a listener : listeners) listener.a(new ArrayList<>(pattern));
                }
                return true;
            case MotionEvent.ACTION_UP:
                for (com.andrognito.patternlockview.a.a listener : listeners) listener.b(new ArrayList<>(pattern));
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
            a dot = new a(i / SIZE, i % SIZE);
            paint.setColor(contains(dot) ? Color.parseColor("#4FC3F7") : Color.WHITE);
            canvas.drawCircle((dot.column + 0.5f) * cellWidth, (dot.row + 0.5f) * cellHeight,
                    Math.min(cellWidth, cellHeight) / 8, paint);
        }
    }
}
