/*
 * Home screen. onCreate inflates the layout, looks up the entry views, wires their clicks to the
 * boost, clean, app-lock, CPU and scan screens, and sets up a left drawer with privacy, about and
 * contact items. It then starts two endlessly repeating, counter-rotating circle animations. The
 * animation is cancelled in onStop and onDestroy and started again in onResume.
 */
package com.star.tears.staroptimizerexpert;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.star.tears.staroptimizerexpert.applock.AppLockActivity;
import com.star.tears.staroptimizerexpert.navigation.Navigator;
import com.star.tears.staroptimizerexpert.base.BaseActivity;
import com.star.tears.staroptimizerexpert.boost.BoostStartActivity;
import com.star.tears.staroptimizerexpert.clean.CleanStartActivity;
import com.star.tears.staroptimizerexpert.cpu.CpuListActivity;
import com.star.tears.staroptimizerexpert.scan.LightScanActivity;

public class MainActivity extends BaseActivity{

    private LinearLayout boostEntry;
    private LinearLayout cleanEntry;
    private LinearLayout lockEntry;
    private LinearLayout cpuEntry;
    private ImageView drawerButton;
    private DrawerLayout drawer;
    private RelativeLayout circleLayout;
    private TextView centerName;
    private TextView centerBody;
    private RelativeLayout privacyItem;
    private RelativeLayout aboutItem;
    private RelativeLayout contactItem;
    private ImageView outerCircle;
    private ImageView innerCircle;
    private  AnimatorSet animatorSet;

    /**
     * Must run after setContentView, because findViewById only sees the inflated layout. The
     * listener setup at the end uses these fields, so all lookups have to come first.
     */
    private void initViews() {
        boostEntry = findViewById(R.id.main_jump_boost);
        cleanEntry = findViewById(R.id.main_jump_clean);
        lockEntry = findViewById(R.id.main_jump_lock);
        cpuEntry = findViewById(R.id.main_jump_cpu);
        drawerButton = findViewById(R.id.main_jump_draw);
        drawer = findViewById(R.id.main_in_draw);
        circleLayout = findViewById(R.id.main_in_top_two_cirlce);
        centerName = findViewById(R.id.main_center_name);
        centerBody = findViewById(R.id.main_center_body);
        privacyItem = findViewById(R.id.draw_layout_privacy);
        aboutItem = findViewById(R.id.draw_layout_about);
        contactItem = findViewById(R.id.draw_layout_contact);

        outerCircle = findViewById(R.id.circle_in_main_one);
        innerCircle = findViewById(R.id.circle_in_main_two);

        initMainListeners();
        initDrawerListeners();
    }

    private void initDrawerListeners() {
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the drawer attached to the left edge of the DrawerLayout.
                drawer.openDrawer(Gravity.LEFT);
            }
        });

        privacyItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any exception from startActivity is swallowed, for example when no installed app
                // can handle the link, so the tap then does nothing.
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("https://optimizer.example/privacy.html"));
                    startActivity(intent);

                    System.gc();
                } catch (Exception e) {

                }

            }

        });
        aboutItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this,AboutActivity.class));
                // Closing the drawer here means it is already shut when the user comes back from
                // the about screen.
                drawer.closeDrawers();
            }
        });

        contactItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent emailIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email.
                // EXTRA_EMAIL expects a String array of recipients, not a single string.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
                        new String[] { "feedback@optimizer.example" });
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        "您的建议");
                emailIntent.putExtra(Intent.EXTRA_TEXT,
                        "我们很希望能得到您的建议！！！");
                startActivity(Intent.createChooser(emailIntent,
                        "Select email application."));
            }
        });
    }

    private void initMainListeners() {
        boostEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startBoost();
            }
        });
        cleanEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startClean();
            }
        });
        lockEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.startActivity(MainActivity.this, AppLockActivity.class);
            }
        });
        cpuEntry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startCpu();
            }
        });
        // Tapping the area around the rotating circles opens the scan screen.
        circleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.startActivity(MainActivity.this, LightScanActivity.class);
            }
        });
    }

    private void startBoost() {
        startActivity(new Intent(this, BoostStartActivity.class));
    }

    private void startClean() {
        startActivity(new Intent(this, CleanStartActivity.class));
    }

    private void startCpu() {
        startActivity(new Intent(this, CpuListActivity.class));
    }


    /**
     * Views and listeners are set up before the animator is built, because the animators need the
     * circle ImageViews that initViews looks up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();

        animatorSet = new AnimatorSet();
        // The outer circle turns clockwise, 0 to 360 degrees, once every 2000 ms. The inner circle
        // turns the opposite way, 0 to -360, once every 3000 ms. Both repeat forever.
        ObjectAnimator outerRotation = ObjectAnimator.ofFloat(outerCircle,"rotation",0,360);
        outerRotation.setRepeatCount(ValueAnimator.INFINITE);
        outerRotation.setDuration(2000);
        ObjectAnimator innerRotation = ObjectAnimator.ofFloat(innerCircle,"rotation",0,-360);
        innerRotation.setRepeatCount(ValueAnimator.INFINITE);
        innerRotation.setDuration(3000);
        // An interpolator set on the AnimatorSet is passed down to its child animators, so both
        // circles turn at a constant speed with no easing at each loop restart.
        animatorSet.setInterpolator(new LinearInterpolator());
        // play().with() starts both rotations at the same moment.
        animatorSet.play(outerRotation).with(innerRotation);
        animatorSet.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        animatorSet.cancel();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(animatorSet!=null){
            // Restarts the rotation that onStop cancelled once the screen comes back to the
            // foreground. On first launch it is called right after onCreate has already started
            // the set.
            animatorSet.start();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancelling here stops the infinite animators from running while the screen is not
        // visible.
        animatorSet.cancel();
    }
}
