/*
 * Draws a dial of 120 short radial ticks and animates progress as white ticks over it, reporting
 * progress and completion to a ScanListener. setIndex starts a worker thread that advances
 * progress one step at a time with random pauses, reports a percentage and requests a redraw.
 * onDraw paints the full base ring and then one white tick per step. Completion is detected in
 * onDraw once progress passes maxProgress, so it is reported on the UI thread, while percentages
 * come from the worker thread.
 */
package com.star.tears.staroptimizerexpert.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class ScanView extends View {
    //图层行程长度
    private int progress = 0;
    //扫描虚线线长度
    private int lineLength = 25;
    //扫描虚线起始位置
    private int lineOffset = 1;
    //描边画笔
    private Paint strokePaint;

    //用于设置颜色的画笔
    private Paint fillPaint;
    //是否允许扫描动画
    private volatile boolean running = true;
    //设置总格子数
    private int maxProgress = 120;
    private int viewWidth;
    private int viewHeight;
    /**
     * Must be set through setOnBiaoPanListener before setIndex, because both the worker loop and
     * onDraw call it without a null check.
     */
    ScanListener listener;

    public ScanView(Context context) {
        this(context, null);
    }

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        //设置基础属性，以免重复设置
        //图层画笔
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStrokeWidth(5);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setAntiAlias(true);
        //填充画笔
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setStrokeWidth(5);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setAntiAlias(true);
    }

    //画出最初登入的一个框
    private void drawBaseRing(Canvas canvas) {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#56688b"));
        // 120 ticks rotated 3 degrees apart make exactly 360 degrees, so the canvas ends where it
        // started and the progress ticks begin at the same top position.
        for (int i = 0; i < 120; i++) {
            // Each tick is a vertical line from y = lineOffset to lineOffset + lineLength (1 to 26
            // by default); the pivot uses the width for both coordinates, so the ring circles a
            // point viewWidth / 2 down from the top.
            canvas.drawLine(viewWidth / 2 - lineOffset, lineOffset, viewWidth / 2 - lineOffset, lineOffset + lineLength, fillPaint);
            canvas.rotate(3, viewWidth / 2, viewWidth / 2);
        }
    }

    /**
     * 把外界的参数传递过来，进行判断
     * @param canvas 画布
     * @param progress 参数
     */
    private void drawProgressRing(Canvas canvas, int progress) {
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.parseColor("#FFFFFF"));
        // One white tick per step; for example, progress 60 covers half the dial, or 180 degrees.
        for (int i = 0; i < progress; i++) {
            canvas.drawLine(viewWidth / 2 - lineOffset, lineOffset, viewWidth / 2 - lineOffset, lineOffset + lineLength, fillPaint);
            canvas.rotate(3, viewWidth / 2, viewWidth / 2);
        }
        //停止动画
        // running is still true only on the first such redraw, so the callback fires once.
        if (progress > maxProgress && running) {
            running = false;
            //接口动画执行完的回调
            listener.onScanComplete();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Saving before and restoring after undoes the progress ring's leftover rotation, which is
        // usually less than a full turn.
        canvas.save();//保存当前状态
        drawBaseRing(canvas);
        drawProgressRing(canvas, progress);
        canvas.restore();//画完要进行重置
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //取得自定义控件在布局文件中的最大宽度和高度
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * Sets the step at which the animation ends, while percentages are still computed against 120;
     * with maxProgress 60, the last report is 50.
     */
    public void setIndex(int allIndex) {
        maxProgress = allIndex;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Ends by itself after the last step, even when the view is no longer drawn.
                while (running && progress <= maxProgress) {
                    try {
                        Random ran = new Random();
                        // Pauses are 80 to 179 ms for steps 31 to 40 and 90 to 189 ms for steps
                        // 101 to 120, against 50 to 99 ms elsewhere.
                        if (progress <= 40 && progress > 30) {
                            Thread.sleep(ran.nextInt(100) + 80);
                        } else if (progress <= 120 && progress > 100) {
                            Thread.sleep(ran.nextInt(100) + 90);
                        } else {
                            Thread.sleep(ran.nextInt(50) + 50);
                        }
                        // For example, progress 90 reports 75; the last step, progress maxProgress,
                        // reports 100 when maxProgress is 120.
                        int percent = (int) ((float) progress / 120 * 100);
                        listener.onScanProgress(percent);
                        // Incremented after the report, so the final pass leaves progress at
                        // maxProgress + 1, which ends the loop and lets the next draw fire
                        // onScanComplete.
                        progress++;
                        postInvalidate();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    public void setOnBiaoPanListener(ScanListener listener) {
        this.listener = listener;
    }

    public interface ScanListener {
        void onScanComplete();

        void onScanProgress(int progress);
    }

}
