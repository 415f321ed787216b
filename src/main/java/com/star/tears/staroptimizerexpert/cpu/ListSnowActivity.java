/*
 * Plays a cooling animation while a temperature readout, passed in as "tempNum", steps down by
 * eight degrees, then opens the result screen. One Handler drives the timing with two messages.
 * Message 1 reposts itself every 400 ms to lower the readout. Message 0, sent once after 3.5 s,
 * launches ResultActivity with resultType 3 and finishes. onDestroy clears finishPending, so a
 * still-queued message 0 cannot open the result screen, and it cancels the running animators.
 */
package com.star.tears.staroptimizerexpert.cpu;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.star.tears.staroptimizerexpert.R;
import com.star.tears.staroptimizerexpert.ResultActivity;
import com.star.tears.staroptimizerexpert.navigation.Navigator;
import com.star.tears.staroptimizerexpert.base.BaseActivity;

public class ListSnowActivity extends BaseActivity {

    private TextView tempText;
    private int temp;
    /**
     * Drops left before the readout stops. Starting from 8, nine values are shown; for example, 38
     * counts down to 30.
     */
    private int countdown = 8;
    private ImageView snowCenter, snowOne, snowTwo, snowThree, snowFour, circleOne;
    private AnimatorSet animatorSet;
    private ObjectAnimator centerAnimator, circleAnimator;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_snow);

        // Falls back to 0 when the extra is absent.
        temp = getIntent().getIntExtra("tempNum", 0);

        // The message is queued now but handled only after onCreate returns on this thread, so
        // tempText is bound by bindViews before the handler uses it.
        handler.sendEmptyMessage(1);

        bindViews();

        startAnimations();

        findViewById(R.id.snow_img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Timed to fire after the last temperature step, which lands at 3200 ms.
        handler.sendEmptyMessageDelayed(0, 3500);
    }

    private void bindViews() {
        circleOne = findViewById(R.id.cpu_circle_one);
        snowCenter = findViewById(R.id.cpu_snow_center);
        snowOne = findViewById(R.id.cpu_snow_one);
        snowTwo = findViewById(R.id.cpu_snow_two);
        snowThree = findViewById(R.id.cpu_snow_three);
        snowFour = findViewById(R.id.cpu_snow_four);

        tempText = findViewById(R.id.cpu_text_bottom);
    }

    private void startAnimations() {
        // The centre flake turns two full circles every 1.5 s, repeating until cancelled.
        centerAnimator = ObjectAnimator.ofFloat(snowCenter, "rotation", 0, 2 * 360);
        centerAnimator.setDuration(1500);
        centerAnimator.setInterpolator(new LinearInterpolator());
        centerAnimator.setRepeatCount(ValueAnimator.INFINITE);
        centerAnimator.start();

        // The ring turns once every 2 s, also endlessly.
        circleAnimator = ObjectAnimator.ofFloat(circleOne, "rotation", 0, 360);
        circleAnimator.setDuration(2000);
        circleAnimator.setInterpolator(new LinearInterpolator());
        circleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        circleAnimator.start();

        ObjectAnimator snowOneFadeObjectAnimator = ObjectAnimator.ofFloat(snowOne, "alpha", 0, 1);
        ObjectAnimator snowOneRotationAnimator = ObjectAnimator.ofFloat(snowOne, "rotation", 0, 360);
        snowOneRotationAnimator.setDuration(1000);
        snowOneRotationAnimator.setRepeatCount(ValueAnimator.INFINITE);

        ObjectAnimator snowTwoFadeObjectAnimator = ObjectAnimator.ofFloat(snowTwo, "alpha", 0, 1);
        ObjectAnimator snowTwoRotationAnimator = ObjectAnimator.ofFloat(snowTwo, "rotation", 0, 2 * 360);
        snowTwoRotationAnimator.setDuration(1000);
        snowTwoRotationAnimator.setRepeatCount(ValueAnimator.INFINITE);

        ObjectAnimator snowThreeFadeObjectAnimator = ObjectAnimator.ofFloat(snowThree, "alpha", 0, 1);
        ObjectAnimator snowThreeRotationAnimator = ObjectAnimator.ofFloat(snowThree, "rotation", 0, -360);
        snowThreeRotationAnimator.setDuration(1000);
        snowThreeRotationAnimator.setRepeatCount(ValueAnimator.INFINITE);

        ObjectAnimator snowFourFadeObjectAnimator = ObjectAnimator.ofFloat(snowFour, "alpha", 0, 1);
        ObjectAnimator snowFourRotationAnimator = ObjectAnimator.ofFloat(snowFour, "rotation", 0, -3 * 360);
        snowFourRotationAnimator.setDuration(1000);
        snowFourRotationAnimator.setRepeatCount(ValueAnimator.INFINITE);

        // Runs all four fades and rotations together. Each fade runs once from 0 to 1, while each
        // rotation repeats until the set is cancelled.
        animatorSet = new AnimatorSet();
        animatorSet.play(snowOneFadeObjectAnimator).with(snowOneRotationAnimator)
                .with(snowTwoFadeObjectAnimator).with(snowTwoRotationAnimator)
                .with(snowThreeFadeObjectAnimator).with(snowThreeRotationAnimator)
                .with(snowFourFadeObjectAnimator).with(snowFourRotationAnimator);
        animatorSet.setInterpolator(new LinearInterpolator());
        // A duration on the set overrides every child's own, so the fades also take 1000 ms.
        animatorSet.setDuration(1000);
        animatorSet.start();
    }

    /**
     * Set to false in onDestroy, so that a pending message 0 does nothing after the screen has
     * closed.
     */
    private boolean finishPending = true;

    // 0: open the result screen; 1: step the displayed temperature down
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    if (finishPending) {
                        Navigator.startActivityWithExtra(ListSnowActivity.this,
                                ResultActivity.class, "resultType", 3);
                        finish();
                    }
                    break;
                case 1:
                    tempText.setText(temp + "°C");

                    // Showing the value before checking means the final value, 8 below the start,
                    // is still displayed.
                    if (countdown > 0) {
                        countdown--;
                        temp--;
                        handler.sendEmptyMessageDelayed(1, 400);
                    }

                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cleared before the cancels, so a message 0 that arrives later skips navigation.
        finishPending = false;

        // The infinite animators keep running until they are cancelled, so each one is stopped
        // here.
        animatorSet.cancel();
        centerAnimator.cancel();
        circleAnimator.cancel();
    }
}
