/*
 * Runs an animated scan screen. onCreate binds two services: one supplies the threat list, and the
 * other supplies app icons that are cycled through four image views while a scan image sweeps back
 * and forth beneath them. ScanView reports progress. At 50 the threat count is shown. At 99 the
 * code either opens LightScanResultActivity when threats exist, or swaps to the second layout and
 * slides it in before opening ResultActivity with resultType 99. The flags running, scanFlag,
 * threatCountFlag and active are shared by the animation and service callbacks, and onDestroy
 * clears running and active. Inside onCreate, the shrink animations must be built before
 * startIconAnimations runs.
 */
package com.star.tears.staroptimizerexpert.scan;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.star.tears.staroptimizerexpert.R;
import com.star.tears.staroptimizerexpert.ResultActivity;
import com.star.tears.staroptimizerexpert.navigation.Navigator;
import com.star.tears.staroptimizerexpert.base.BaseActivity;
import com.star.tears.staroptimizerexpert.service.ProgressAppService;
import com.star.tears.staroptimizerexpert.service.VirusService;
import com.star.tears.staroptimizerexpert.utils.ScanView;
import com.star.tears.staroptimizerexpert.utils.ThreatItem;

import java.util.Iterator;
import java.util.List;

public class LightScanActivity extends BaseActivity {

    private RelativeLayout scanOneLayout;
    private ImageView centerOutImage;
    private TextView numberText;
    private TextView bodyText;
    private ScanView scanView;
    private ImageView bottomScanImage;
    private ImageView iconOne,iconTwo,iconThree,iconFour;
    private Iterator<Drawable> iconIterator;
    /**
     * Keeps the forward/backward cycle going. It is cleared on the second forward end or in
     * onDestroy, so the sweep runs forward, backward, forward, backward and then stops.
     */
    private  boolean running = true;
    private List<ThreatItem> threats;
    private LinearLayout twoLayout;
    /**
     * Stays true until progress 99 is handled. Once it is false, onResume shows the result layout
     * instead of waiting for the scan again.
     */
    private boolean scanFlag = true;
    private ImageView resultIcon;
    private ObjectAnimator rotate;
    /**
     * Is 0 during the first forward pass and set to 1 after it, which marks the next forward end
     * as the last one.
     */
    private int index;
    private AnimatorSet shrinkSet,reverseShrinkSet;
    private AnimatorSet forward,backward;
    /**
     * Lets the threat count text be set only once, the first time progress 50 arrives with a
     * non-empty list.
     */
    private boolean threatCountFlag = true;
    /**
     * Is cleared in onDestroy, and both navigation paths check it, so a callback that arrives
     * after destruction opens no screen.
     */
    private boolean active = true;

    /**
     * Bound in onCreate and unbound in onDestroy, like progressConnection.
     */
    ServiceConnection virusConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VirusService.VirusBinder virusBinder = (VirusService.VirusBinder) service;
            VirusService virusService = virusBinder.getService();
            // threats is whatever list the service returns. It stays null until this callback
            // runs.
            threats = virusService.getVirusInfos();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * On connect, registers an icon listener. When the icons arrive, the listener keeps one
     * iterator that showNextIcons and the animation loop both advance, and it fills the four slots
     * at once.
     */
    ServiceConnection progressConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            ProgressAppService.LocalBinder binder = (ProgressAppService.LocalBinder) service;
            ProgressAppService mService = binder.getService();

            mService.setIconListener(new ProgressAppService.IconListener() {
                @Override
                public void onIconsLoaded(List<Drawable> icons) {
                    // Replaces any earlier iterator, so later showNextIcons calls continue from
                    // this list's position.
                    iconIterator = icons.iterator();
                    showNextIcons();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };
    /**
     * Must run before setupScanListener and the animation builders, which all use the views looked
     * up here.
     */
    private void initViews() {
        scanOneLayout = findViewById(R.id.scan_one_layout);
        centerOutImage = findViewById(R.id.scan_center_out_img);
        numberText = findViewById(R.id.scan_text_num);
        bodyText = findViewById(R.id.scan_text_body);
        scanView = findViewById(R.id.scan_customize_view);
        bottomScanImage = findViewById(R.id.scan_bottom_scan_img);
        iconOne = findViewById(R.id.scan_bottom_icon_one);
        iconTwo = findViewById(R.id.scan_bottom_icon_two);
        iconThree = findViewById(R.id.scan_bottom_icon_three);
        iconFour = findViewById(R.id.scan_bottom_icon_four);
        twoLayout = findViewById(R.id.scan_two_layout);
        resultIcon = findViewById(R.id.scan_result_icon);
        findViewById(R.id.scan_img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Rotating from 0 to -360 turns the image counter-clockwise. With linear timing and
        // infinite repeat, it turns one full circle every 2000 ms until onDestroy cancels it.
        rotate = ObjectAnimator.ofFloat(centerOutImage,"rotation",0,-360);

        rotate.setDuration(2000);
        rotate.setRepeatCount(ValueAnimator.INFINITE);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.start();
    }
    /**
     * v is the leftward offset and h the rightward end of the horizontal sweep. With onCreate's
     * 300 and 600, the image jumps to -300, moves to 600 in 1500 ms, and returns to -300 in 2000
     * ms. The forward and backward sets reuse the same grow animators.
     */
    private void startIconAnimations(float v,float h) {
        bottomScanImage.setVisibility(View.VISIBLE);
        ObjectAnimator sweepStart = ObjectAnimator.ofFloat(bottomScanImage,"translationX",-v);
        // A zero duration makes this a jump, so each pass starts from -v whatever position the
        // previous pass left.
        sweepStart.setDuration(0);
        ObjectAnimator sweepRight = ObjectAnimator.ofFloat(bottomScanImage,"translationX",-v,h);
        sweepRight.setDuration(1500);
        ObjectAnimator sweepLeft = ObjectAnimator.ofFloat(bottomScanImage,"translationX",h,-v);
        sweepLeft.setDuration(2000);
        // flip and unflip mirror the image about its vertical axis. backward turns it to 180
        // before sweeping left, and forward turns it back to 0 before sweeping right.
        ObjectAnimator flip = ObjectAnimator.ofFloat(bottomScanImage,"rotationY",0,180);
        ObjectAnimator unflip = ObjectAnimator.ofFloat(bottomScanImage,"rotationY",180,0);

        //动画四个图标由小变大
        ObjectAnimator animatorOne = ObjectAnimator.ofFloat(iconOne,"ScaleX",0f,1f);
        animatorOne.setDuration(500);
        ObjectAnimator animatorOne1 = ObjectAnimator.ofFloat(iconOne,"ScaleY",0f,1f);
        animatorOne1.setDuration(500);
        ObjectAnimator animatorTwo = ObjectAnimator.ofFloat(iconTwo,"ScaleX",0f,1f);
        animatorTwo.setDuration(500);
        ObjectAnimator animatorTwo1 = ObjectAnimator.ofFloat(iconTwo,"ScaleY",0f,1f);
        animatorTwo1.setDuration(500);
        ObjectAnimator animatorThree = ObjectAnimator.ofFloat(iconThree,"ScaleX",0f,1f);
        animatorThree.setDuration(500);
        ObjectAnimator animatorThree1 = ObjectAnimator.ofFloat(iconThree,"ScaleY",0f,1f);
        animatorThree1.setDuration(500);
        ObjectAnimator animatorFour = ObjectAnimator.ofFloat(iconFour,"ScaleX",0f,1f);
        animatorFour.setDuration(500);
        ObjectAnimator animatorFour1 = ObjectAnimator.ofFloat(iconFour,"ScaleY",0f,1f);
        animatorFour1.setDuration(500);


        // Forward snaps the image to -v and unflips it (rotationY 180 to 0) while the icons grow
        // in 500 ms. It then runs the sweep to h alongside shrinkSet, so shrinkSet must already
        // exist.
        forward = new AnimatorSet();
        forward.play(animatorOne).with(animatorOne1).with(animatorTwo).with(animatorTwo1)
                .with(animatorThree).with(animatorThree1).with(animatorFour).with(animatorFour1)
                        .with(sweepStart).with(unflip);
        // before() makes the sweep wait for the 500 ms grow. Forward then lasts 500 + max(1500,
        // 1600 shrink) = 2100 ms, and backward lasts 500 + max(2000, 1600) = 2500 ms.
        forward.play(animatorOne).before(sweepRight);
        forward.play(sweepRight).with(shrinkSet);
        // An interpolator set on an AnimatorSet applies to each child animation, including those
        // of shrinkSet and reverseShrinkSet.
        forward.setInterpolator(new LinearInterpolator());

        // Backward mirrors forward: it flips the image to 180, then sweeps back to -v alongside
        // reverseShrinkSet, which shrinks the icons from four to one.
        backward = new AnimatorSet();
        backward.play(animatorOne).with(animatorOne1).with(animatorTwo).with(animatorTwo1)
                .with(animatorThree).with(animatorThree1).with(animatorFour).with(animatorFour1)
                        .with(flip).with(sweepStart);
        backward.play(animatorOne).before(sweepLeft);
        backward.play(sweepLeft).with(reverseShrinkSet);
        backward.setInterpolator(new LinearInterpolator());
        forward.start();
        forward.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (running){
                    if (index == 1){
                        running = false;
                        showNextIcons();
                    } else {
                        showNextIcons();
                    }

                    backward.start();
                    // Is set after the first forward pass so that the next forward end takes the
                    // stopping branch.
                    index = 1;
                    backward.addListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // Closes the loop: the next group of icons loads and forward starts
                            // again, unless onDestroy or the second forward end has cleared
                            // running.
                            if (running){
                                showNextIcons();
                                forward.start();
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

    }

    /**
     * Progress callbacks are posted to the UI thread before touching views. The threat count and
     * the result hand-off each fire once, guarded by threatCountFlag and scanFlag. They depend on
     * the view reporting exactly 50 and 99.
     */
    private void setupScanListener() {
        scanView.setIndex(120);
        scanView.setOnBiaoPanListener(new ScanView.ScanListener() {
            @Override
            public void onScanProgress(int progress) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // A progress of 37 shows "37%".
                        numberText.setText(String.valueOf(progress)+"%");
                        // threats is filled only once VirusService has connected.
                        if (progress == 50 && threats.size() > 0 && threatCountFlag){
                            threatCountFlag = false;
                            // One threat gives "1 Threat Found" and three give "3 Threats Found".
                            if (threats.size()==1){
                                bodyText.setText(threats.size()+" Threat Found");
                            } else {
                                bodyText.setText(threats.size()+" Threats Found");
                            }
                        }
                        // With threats, LightScanResultActivity opens on top of this screen, which
                        // stays alive. When the user returns, onResume sees scanFlag false and
                        // plays the result layout. Without threats, the layouts swap here and the
                        // same slide runs at once.
                        if (progress == 99 && scanFlag) {
                            scanFlag = false;
                            if (threats.size()>0){
                                if (active){
                                    Navigator.startActivity(LightScanActivity.this,LightScanResultActivity.class);
                                }
                            } else {
                                scanOneLayout.setVisibility(View.GONE);
                                twoLayout.setVisibility(View.VISIBLE);
                                showResultLayout();
                            }
                        }
                    }
                });
            }
            @Override
            public void onScanComplete() {
            }
        });
    }

    /**
     * Fills up to four slots in order from the shared iterator. A slot with no drawable left keeps
     * its old image, and nothing happens before the icons load. With six icons, the first call
     * fills all four, and the second fills only iconOne and iconTwo.
     */
    private void showNextIcons() {
        if (iconIterator != null) {
            if (iconIterator.hasNext()) {
                iconOne.setImageDrawable(iconIterator.next());
            }
            if (iconIterator.hasNext()) {
                iconTwo.setImageDrawable(iconIterator.next());
            }
            if (iconIterator.hasNext()) {
                iconThree.setImageDrawable(iconIterator.next());
            }

            if (iconIterator.hasNext()) {
                iconFour.setImageDrawable(iconIterator.next());
            }
        }
    }

    /**
     * shrinkSet shrinks the icons one after another from iconOne to iconFour, 400 ms each, 1600 ms
     * in all. reverseShrinkSet plays the same animators in reverse order. Both must be built
     * before startIconAnimations references them.
     */
    private void buildShrinkAnimations(){
        shrinkSet = new AnimatorSet();
        ObjectAnimator animatorOne = ObjectAnimator.ofFloat(iconOne,"ScaleX",1,0);
        animatorOne.setDuration(400);
        ObjectAnimator animatorOne1 = ObjectAnimator.ofFloat(iconOne,"ScaleY",1,0);
        animatorOne1.setDuration(400);
        ObjectAnimator animatorTwo = ObjectAnimator.ofFloat(iconTwo,"ScaleX",1,0);
        animatorTwo.setDuration(400);
        ObjectAnimator animatorTwo1 = ObjectAnimator.ofFloat(iconTwo,"ScaleY",1,0);
        animatorTwo1.setDuration(400);
        ObjectAnimator animatorThree = ObjectAnimator.ofFloat(iconThree,"ScaleX",1,0);
        animatorThree.setDuration(400);
        ObjectAnimator animatorThree1 = ObjectAnimator.ofFloat(iconThree,"ScaleY",1,0);
        animatorThree1.setDuration(400);
        ObjectAnimator animatorFour = ObjectAnimator.ofFloat(iconFour,"ScaleX",1,0);
        animatorFour.setDuration(400);
        ObjectAnimator animatorFour1 = ObjectAnimator.ofFloat(iconFour,"ScaleY",1,0);
        animatorFour1.setDuration(400);
        // Each with() pairs an icon's X and Y shrink, and each before() chains the next icon after
        // it, so four 400 ms steps run back to back.
        shrinkSet.play(animatorOne).with(animatorOne1);
        shrinkSet.play(animatorOne).before(animatorTwo);
        shrinkSet.play(animatorTwo).with(animatorTwo1);
        shrinkSet.play(animatorTwo).before(animatorThree);
        shrinkSet.play(animatorThree).with(animatorThree1);
        shrinkSet.play(animatorThree).before(animatorFour);
        shrinkSet.play(animatorFour).with(animatorFour1);


        // Reuses the exact animator objects of shrinkSet in the opposite order. This works because
        // forward and backward only start from each other's end handlers, so the two sets never
        // run at once.
        reverseShrinkSet = new AnimatorSet();
        reverseShrinkSet.play(animatorFour).with(animatorFour1);
        reverseShrinkSet.play(animatorFour).before(animatorThree);
        reverseShrinkSet.play(animatorThree).with(animatorThree1);
        reverseShrinkSet.play(animatorThree).before(animatorTwo);
        reverseShrinkSet.play(animatorTwo).with(animatorTwo1);
        reverseShrinkSet.play(animatorTwo).before(animatorOne);
        reverseShrinkSet.play(animatorOne).with(animatorOne1);

    }

    /**
     * Slides the second layout up from 500 px below its place to 0 over 1000 ms, speeding up as it
     * goes. Then, while the activity is alive, it opens ResultActivity with resultType 99 and
     * finishes. It is called from the progress-99 path and from onResume.
     */
    private void showResultLayout(){
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(twoLayout,"translationY",500,0);
        objectAnimator.setDuration(1000);
        objectAnimator.setInterpolator(new AccelerateInterpolator());
        objectAnimator.start();
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (active){
                    Navigator.startActivityWithExtra(LightScanActivity.this,ResultActivity.class,"resultType",99);
                    finish();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_scan);
        // 绑定的服务
        Intent virusBindIntent = new Intent(this, VirusService.class);
        Intent progressBindIntent = new Intent(this, ProgressAppService.class);
        // Binding completes later on the main thread, so the animations below start before threats
        // or icons exist. showNextIcons does nothing while there is no iterator.
        bindService(virusBindIntent, virusConnection, Context.BIND_AUTO_CREATE);
        bindService(progressBindIntent, progressConnection, Context.BIND_AUTO_CREATE);

        initViews();

        setupScanListener();
        // Must stay before startIconAnimations, which plays shrinkSet and reverseShrinkSet inside
        // forward and backward.
        buildShrinkAnimations();
        // Sets the sweep range to -300 and 600 along the X axis.
        startIconAnimations(300f,600f);
    }

    @Override
    protected void onDestroy() {
        // Cancels the rotation and unbinds both services. It clears running so pending animation
        // end handlers stop looping, and clears active so pending navigation is skipped.
        super.onDestroy();
        rotate.cancel();
        unbindService(virusConnection);
        unbindService(progressConnection);
        running = false;
        active = false;
    }

    @Override
    protected void onResume() {
        // On the first resume scanFlag is still true, so nothing happens. After returning from the
        // threat list, this plays the result slide that leads to ResultActivity.
        super.onResume();
        if (!scanFlag){
            scanOneLayout.setVisibility(View.GONE);
            twoLayout.setVisibility(View.VISIBLE);
            showResultLayout();
        }
    }
}
