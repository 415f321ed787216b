/*
 * Screen that asks for usage-stats access before AppProtectActivity opens. onCreate sorts the
 * incoming intent by its jumpNum extra: 0 brings the setup lists allBean and selectBean, and
 * anything else brings jumpList. The button opens the system usage-access settings. onResume
 * checks the permission each time the screen returns to the front. Once access is granted, it
 * forwards the same kind of extras to AppProtectActivity and finishes.
 */
package com.star.tears.staroptimizerexpert.applock;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.star.tears.staroptimizerexpert.R;
import com.star.tears.staroptimizerexpert.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class AppPowerActivity extends BaseActivity {

    private List<String> allPackages, jumpList, selectedPackages;
    /**
     * Set from the jumpNum extra in onCreate. It decides which extras onResume forwards.
     */
    private boolean firstSetup = true;

    public static void openUsageAccessSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        context.startActivity(intent);
    }


    // True when the usage-stats app op is granted to this app
    public static boolean hasUsageStatsPermission(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = 0;
            if (appOpsManager != null) {
                mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            }
            return (mode == AppOpsManager.MODE_ALLOWED);

        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_power);
        // A missing jumpNum extra also reads as 0, so such an intent is handled as setup.
        if (getIntent().getIntExtra("jumpNum", 0) == 0) {
            allPackages = getIntent().getStringArrayListExtra("allBean");
            selectedPackages = getIntent().getStringArrayListExtra("selectBean");
        } else {
            // On this path allPackages and selectedPackages stay null.
            jumpList = getIntent().getStringArrayListExtra("jumpList");
            firstSetup = false;
        }
        ImageView backButton = findViewById(R.id.app_power_back);
        Button protectButton = findViewById(R.id.app_power_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        protectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings action is opened only from API 21 upward. On older versions the
                // button does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    openUsageAccessSettings(AppPowerActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs when the user comes back from the settings screen, so granting access
        // there moves the flow on without another tap. Forwarding needs API 22 or higher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && hasUsageStatsPermission(AppPowerActivity.this)) {
            if (firstSetup) {
                final Intent intent = new Intent(AppPowerActivity.this, AppProtectActivity.class);
                intent.putExtra("jumpNum", 0);
                intent.putStringArrayListExtra("allBean", (ArrayList<String>) allPackages);
                intent.putStringArrayListExtra("selectBean", (ArrayList<String>) selectedPackages);
                startActivity(intent);
                // Finishing removes this screen, so back from AppProtectActivity does not return
                // to it.
                finish();
            } else {
                Intent intent = new Intent(AppPowerActivity.this, AppProtectActivity.class);
                intent.putExtra("jumpNum", 1);
                intent.putStringArrayListExtra("jumpList", (ArrayList<String>) jumpList);
                startActivity(intent);
                finish();
            }
        }
    }
}
