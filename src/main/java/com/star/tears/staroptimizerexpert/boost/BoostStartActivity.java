/*
 * Plays the one-tap boost animation and then opens ResultActivity. onCreate binds
 * ProgressAppService, whose listener fills up to four icon slots with app icons, and starts a 3.5
 * s spin. A message handled 3 s later hides the spinning layout and slides the result layout up
 * over one second. When the slide ends, ResultActivity opens with resultType 1, unless onDestroy
 * has already run, unbound the service and cleared active.
 */
package com.star.tears.staroptimizerexpert.boost;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.star.tears.staroptimizerexpert.R;
import com.star.tears.staroptimizerexpert.ResultActivity;
import com.star.tears.staroptimizerexpert.base.BaseActivity;
import com.star.tears.staroptimizerexpert.service.ProgressAppService;

import java.util.Iterator;
import java.util.List;

/*
 * 显示一键加速图标，动画播放完跳转到结果Activity
 * 转盘播放3.5秒
 * 消息到来后显示结果并跳转
 * */

public class BoostStartActivity extends BaseActivity {
    private TextView numText, typeText;
    private RelativeLayout oneLayout;
    private ImageView iconOne, iconTwo, iconThree, iconFour;
    private LinearLayout twoLayout;
    /**
     * Iterator over the latest icon list; at most its first four drawables are shown.
     */
    private Iterator<Drawable> drawableIterator;
    private ObjectAnimator rotateAnimator;
    private ImageView rotationView;
    /**
     * Cleared in onDestroy so the end of the slide animation does not open ResultActivity from a
     * screen that is already gone.
     */
    private boolean active = true;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast expects the service to run in this process and return its LocalBinder.
            ProgressAppService.LocalBinder binder = (ProgressAppService.LocalBinder) service;
            ProgressAppService boundService = binder.getService();
            boundService.setUserIconListener(new ProgressAppService.UserIconListener() {
                @Override
                public void onUserIconsLoaded(List<Drawable> drawableList) {
//                  将图标数据源转换为迭代器
                    drawableIterator = drawableList.iterator();
                    // Each slot is filled only while the iterator still has items, so with two
                    // icons, slots three and four keep their layout images.
                    if (drawableIterator.hasNext()) {
                        iconOne.setImageDrawable(drawableIterator.next());
                    }
                    if (drawableIterator.hasNext()) {
                        iconTwo.setImageDrawable(drawableIterator.next());
                    }
                    if (drawableIterator.hasNext()) {
                        iconThree.setImageDrawable(drawableIterator.next());
                    }
                    if (drawableIterator.hasNext()) {
                        iconFour.setImageDrawable(drawableIterator.next());
                    }
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_light_boost);
        initViews();
        Intent bindIntent = new Intent(this, ProgressAppService.class);
        // BIND_AUTO_CREATE creates the service if it is not running, and the binding lasts until
        // onDestroy.
        bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        startRotation();
    }

    private void initViews() {
        oneLayout = findViewById(R.id.boost_one_layout);
        rotationView = findViewById(R.id.boost_one_layout_rotation);
        iconOne = findViewById(R.id.boost_one_layout_icon_one);
        iconTwo = findViewById(R.id.boost_one_layout_icon_two);
        iconThree = findViewById(R.id.boost_one_layout_icon_three);
        iconFour = findViewById(R.id.boost_one_layout_icon_four);
        numText = findViewById(R.id.boost_one_layout_num);
        typeText = findViewById(R.id.boost_one_layout_type);
        twoLayout = findViewById(R.id.boost_two_layout);
        findViewById(R.id.boost_img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BoostStartActivity.this.finish();
            }
        });
    }

    /*
    * 转圈动画
    * */
    private void startRotation() {
        // 0 to 1440 degrees is four full turns; over 3500 ms with a DecelerateInterpolator the
        // spin slows toward the end.
        rotateAnimator = ObjectAnimator.ofFloat(rotationView, "rotation", 0, 1440);
        rotateAnimator.setDuration(3500);
        rotateAnimator.setInterpolator(new DecelerateInterpolator());
        rotateAnimator.start();
        // The result appears at 3000 ms, 500 ms before the spin ends, so the layout swap hides the
        // last half second of rotation.
        handler.sendEmptyMessageDelayed(0, 3000);
    }

    /**
     * Created on the main thread in a field initializer, so handleMessage runs on the UI thread;
     * any message, whatever its what value, calls showResult.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            showResult();
        }
    };

    /*
    * 转圈3秒后显示结果，并通过动画的监听跳转到结果Activity
    * */
    private void showResult() {
        twoLayout.setVisibility(View.VISIBLE);
        oneLayout.setVisibility(View.GONE);
        // The result layout starts 500 pixels below its place and rises to 0 over 1000 ms; the
        // listener is added just after start and still receives the end callback.
        ObjectAnimator textAnim = ObjectAnimator.ofFloat(twoLayout, "translationY", 500, 0);
        textAnim.setDuration(1000);
        textAnim.setInterpolator(new AccelerateInterpolator());
        textAnim.start();
        textAnim.addListener(new ObjectAnimator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
//                跳转至result页面
                if (active) {
                    // active is false after onDestroy, for example when the back icon was pressed
                    // during the slide, and then no result screen opens.
                    Intent intent = new Intent(BoostStartActivity.this, ResultActivity.class);
                    intent.putExtra("resultType", 1);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(serviceConnection);
        active = false;
    }
}
