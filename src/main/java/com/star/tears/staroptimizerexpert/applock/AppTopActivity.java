/*
 * Full-screen pattern lock for the app whose package name arrives in the "pkName" extra. It shows
 * that app's icon and label and waits for a pattern. The listener compares the drawn pattern with
 * the one saved under "userName" in the "lockdata" preferences and closes this screen on a match.
 * The back icon and the back key both send the user to the home screen instead of back to the app
 * below.
 */
package com.star.tears.staroptimizerexpert.applock;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.star.tears.staroptimizerexpert.R;
import com.star.tears.staroptimizerexpert.app.Application;
import com.star.tears.staroptimizerexpert.base.BaseActivity;

import java.util.List;

public class AppTopActivity extends BaseActivity {
    private PatternLockView patternLockView;
    private SharedPreferences lockPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_top);

        // The saved pattern is read inside onComplete rather than here, so each attempt is checked
        // against the value stored at that moment.
        lockPreferences = getSharedPreferences("lockdata", MODE_PRIVATE);

        Intent intent = getIntent();
        String packageName = intent.getStringExtra("pkName");

        ImageView backImage = findViewById(R.id.top_app_back);
        ImageView appImage = findViewById(R.id.top_app_icon);
        TextView appName = findViewById(R.id.top_app_name);
        patternLockView = findViewById(R.id.top_app_lock);

        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHome();
            }
        });

        // If the package cannot be found, the icon and name views keep their layout defaults and
        // the lock still works.
        PackageManager manager = Application.getInstance().getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = manager.getApplicationInfo(packageName, 0);
            appImage.setImageDrawable(applicationInfo.loadIcon(manager));
            appName.setText(applicationInfo.loadLabel(manager));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Attached only after patternLockView has been assigned, because onComplete reads that
        // field.
        patternLockView.addPatternLockListener(patternListener);
    }

    /**
     * Only onComplete has a body. It turns the drawn dots into a string and compares it with the
     * value stored under "userName" in "lockdata".
     */
    private PatternLockViewListener patternListener = new PatternLockViewListener() {
        // Both fields are overwritten on every completed pattern, so nothing carries over between
        // attempts.
        private String pattern;
        private String savedPassword;

        @Override
        public void onStarted() {

        }

        @Override
        public void onProgress(List<PatternLockView.Dot> dot) {

        }

        @Override
        public void onComplete(List<PatternLockView.Dot> dot) {
            pattern = PatternLockUtils.patternToString(patternLockView, dot);
            savedPassword = lockPreferences.getString("userName", null);
            // A match just closes this screen; nothing is saved or reset.
            if (savedPassword.equals(pattern)) {
                finish();
            } else {
                // Patterns shorter than four characters get their own message. In both failure
                // cases patternLockView.clearPattern() is called before the toast.
                if (pattern.length() < 4) {
                    patternLockView.clearPattern();
                    Toast.makeText(AppTopActivity.this, "Please enter the password " +
                            "above 4 digits.", Toast.LENGTH_SHORT).show();
                } else {
                    patternLockView.clearPattern();
                    Toast.makeText(AppTopActivity.this, "The password you " +
                            "entered is incorrect. Please re-enter it."
                            , Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        public void onCleared() {

        }
    };

    /**
     * Starts the home screen as a new task and closes the lock, so leaving without the pattern
     * lands on the home screen rather than the protected app.
     */
    private void goHome() {
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(home);
        finish();
    }

    /**
     * Overridden so the back key cannot simply close this screen and show the activity beneath it.
     */
    @Override
    public void onBackPressed() {
        goHome();
    }
}
