/*
 * Pattern screen that both sets up and checks the lock pattern. onCreate sends the user to
 * AppFirstActivity while "firstEnterLock" has no lockNum, and otherwise loads the package lists.
 * When "lockdata" has no "userName", the listener asks for a pattern twice and stores it only if
 * both drawings match. When a pattern is stored, one matching drawing unlocks. After success the
 * flow goes to AppProtectActivity, or to AppPowerActivity on API 22+ without usage access. The
 * jumpNum extra is 0 with allBean/selectBean after setup and 1 with jumpList after unlock.
 */
package com.star.tears.staroptimizerexpert.applock;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.star.tears.staroptimizerexpert.R;
import com.star.tears.staroptimizerexpert.base.BaseActivity;
import com.star.tears.staroptimizerexpert.utils.LockListPrefs;

import java.util.ArrayList;
import java.util.List;

public class AppLockActivity extends BaseActivity {

    private PatternLockView patternView;
    private TextView titleText,bigText;
    private SharedPreferences lockPrefs,firstEnterPrefs;
    private List<String> allPackages,jumpList,selectedPackages;

    /**
     * savedPassword null means setup mode. firstPattern holds the first drawing until the
     * confirmation drawing is compared with it.
     */
    private String savedPassword,inputPattern=null,firstPattern=null;
    /**
     * True while waiting for the first setup drawing. It becomes false once a long-enough drawing
     * is accepted and the next drawing must confirm it.
     */
    private boolean firstSetup=true;

    private PatternLockViewListener patternListener=new PatternLockViewListener() {
        @Override
        public void onStarted() {

        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {

        }

        @Override
        public void onCleared() {

        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            // The drawn dots become a string. All length checks, comparisons and the stored value
            // use this string.
            inputPattern = PatternLockUtils.patternToString(patternView, pattern);
            if(savedPassword==null){
                // No stored pattern yet: the first drawing sets it, the second confirms it
                if(firstSetup){
                    firstPattern=inputPattern;
                    // A drawing under 4 characters is rejected, and firstSetup stays true, so the
                    // next drawing is taken again as the first. A drawing of 4 or more moves on to
                    // confirmation.
                    if(inputPattern.length()<4){
                        patternView.clearPattern();
                        Toast.makeText(AppLockActivity.this,"Please enter the password above 4 digits.",Toast.LENGTH_SHORT).show();
                    }else{
                        patternView.clearPattern();
                        titleText.setText("Confirm unlock pattern");
                        firstSetup=false;
                    }
                }else{
                    // A mismatch leaves firstSetup false, so the user redraws only the
                    // confirmation, not the first pattern.
                    if(firstPattern.equals(inputPattern)){
                        SharedPreferences.Editor editor=lockPrefs.edit();
                        // clear drops any older keys. jumpNum 1 marks setup as done, which
                        // onCreate checks before filling jumpList.
                        editor.clear();
                        editor.putInt("jumpNum",1);
                        editor.putString("userName",firstPattern);
                        editor.apply();
                        Intent intent;
                        // Usage access is checked only from API 22 upward. Older versions go
                        // straight to AppProtectActivity.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1){
                            if(hasUsageStatsPermission(AppLockActivity.this))
                                intent = new Intent(AppLockActivity.this, AppProtectActivity.class);
                            else
                                intent = new Intent(AppLockActivity.this, AppPowerActivity.class);
                        }else{
                            intent = new Intent(AppLockActivity.this, AppProtectActivity.class);
                        }
                        // jumpNum 0 tells the next screen this is the setup path, so it reads
                        // allBean and selectBean.
                        intent.putExtra("jumpNum",0);
                        intent.putStringArrayListExtra("allBean",(ArrayList<String>)allPackages);
                        intent.putStringArrayListExtra("selectBean",(ArrayList<String>)selectedPackages);
                        startActivity(intent);
                        finish();

                    }else{
                        if(inputPattern.length()<4){
                            patternView.clearPattern();
                            Toast.makeText(AppLockActivity.this,"Please enter the password above 4 digits.",Toast.LENGTH_SHORT).show();
                        }else{
                            patternView.clearPattern();
                            Toast.makeText(AppLockActivity.this,"The password you entered does not match the first time, please re-enter it.",Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }else{
                // Unlock path: the drawing must equal the stored "userName" string exactly.
                if(savedPassword.equals(inputPattern)){
                    Intent intent;
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP_MR1){
                        if(hasUsageStatsPermission(AppLockActivity.this))
                            intent = new Intent(AppLockActivity.this, AppProtectActivity.class);
                        else
                            intent = new Intent(AppLockActivity.this, AppPowerActivity.class);
                    }else{
                        intent = new Intent(AppLockActivity.this, AppProtectActivity.class);
                    }
                    // jumpNum 1 selects the unlock path, which carries jumpList instead of the two
                    // setup lists.
                    intent.putExtra("jumpNum",1);
                    // jumpList is filled in onCreate only when "lockdata" has jumpNum 1; otherwise
                    // this extra is null.
                    intent.putStringArrayListExtra("jumpList",(ArrayList<String>) jumpList);
                    startActivity(intent);
                    finish();
                }else{
                    if(inputPattern.length()<4){
                        patternView.clearPattern();
                        Toast.makeText(AppLockActivity.this,"Please enter the password above 4 digits.",Toast.LENGTH_SHORT).show();
                    }else{
                        patternView.clearPattern();
                        Toast.makeText(AppLockActivity.this,"The password you entered is incorrect. Please re-enter it.",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };
    private void initViews()
    {
        patternView=findViewById(R.id.lock_view);
        titleText=findViewById(R.id.lock_text_view);
        bigText=findViewById(R.id.lock_big_text);
        // Read once per activity. Its presence picks unlock mode and hides the large setup text.
        savedPassword=lockPrefs.getString("userName",null);
        if(savedPassword!=null){
            bigText.setVisibility(View.GONE);
            titleText.setText("Draw unlock pattern");
        }
        patternView.addPatternLockListener(patternListener);
    }

    // True when the usage-stats app op is granted to this app
    public static boolean hasUsageStatsPermission(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // Looks up this app's own uid and package name, which the app-op check needs.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            int mode = 0;
            if (appOpsManager != null) {
                // checkOpNoThrow returns a mode rather than throwing, and only MODE_ALLOWED counts
                // as granted.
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
        setContentView(R.layout.activity_app_lock);
        firstEnterPrefs=getSharedPreferences("firstEnterLock",MODE_PRIVATE);
        lockPrefs=getSharedPreferences("lockdata",MODE_PRIVATE);
        // lockNum stays 0 until the protect button in AppFirstActivity writes 1, so a fresh
        // install always starts there.
        if(firstEnterPrefs.getInt("lockNum",0)==0){
            startActivity(new Intent(this,AppFirstActivity.class));
            finish();
        }else{
            // These extras exist only when coming from AppFirstActivity. Without them, a first
            // setup starts from the saved lock list with nothing selected.
            allPackages=getIntent().getStringArrayListExtra("allBean");
            selectedPackages=getIntent().getStringArrayListExtra("selectBean");
            SharedPreferences listLoader=getSharedPreferences("lockServiceList",MODE_PRIVATE);
            if(allPackages==null){
                allPackages=LockListPrefs.readList(listLoader,"lockJson");
                selectedPackages=new ArrayList<>();
            }
            // jumpNum 1 in "lockdata" is written only after a confirmed setup, so jumpList exists
            // only once a pattern has been stored.
            if(lockPrefs.getInt("jumpNum",0)==1){
                jumpList = LockListPrefs.readList(listLoader, "lockJson");
            }
            initViews();
            findViewById(R.id.app_lock_back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
