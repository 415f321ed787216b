/*
 * Exercises the app lock through its screens under Robolectric. Installed apps are faked in the
 * shadow PackageManager and listed by creating AppLockService. Lock state lives in preferences
 * files (lockServiceList, firstEnterLock, lockdata, appLockList) that the tests read or seed
 * directly. Patterns are entered as touch drags on the pattern view. Usage access is toggled
 * through the shadow AppOpsManager, and the app in front through shadow usage stats, which
 * ProtectService is observed on in real time.
 */
package com.star.tears.staroptimizerexpert.applock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.DialogFragment;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.SpannedString;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.andrognito.patternlockview.PatternLockView;
import com.star.tears.staroptimizerexpert.MainActivity;
import com.star.tears.staroptimizerexpert.R;
import com.star.tears.staroptimizerexpert.service.AppLockService;
import com.star.tears.staroptimizerexpert.service.ProtectService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.List;

/**
 * App lock: first visit, later visits and the enforcement by ProtectService.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {
    /**
     * Within one test the same application backs every screen and service, so the shadow package
     * data, preferences and intent queues set through it are the ones the code sees.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs a package with a launcher activity, as AppLockService looks for, and a styled label. */
    private void installLaunchable(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // loadLabel returns nonLocalizedLabel when it is set, so the lists show "Alpha" or "Beta"
        // without label resources.
        info.applicationInfo.nonLocalizedLabel = new SpannedString(label);
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without the MAIN/LAUNCHER filter, the package would be installed but missed by
        // AppLockService's launcher query, and so not offered for locking.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Drags across the dots, numbered 0 to 8 row by row, and lifts. */
    private static void draw(View view, int... dots) {
        // Dot d sits at column d % 3 and row d / 3, touched at its cell's centre: in a 300-pixel
        // view, cell is 100 and dot 5 is at (250, 150). A view of width 0 would put every touch at
        // (0, 0).
        float cell = view.getWidth() / 3f;
        int action = MotionEvent.ACTION_DOWN;
        for (int dot : dots) {
            // The first touch is a DOWN and the rest are MOVEs, so the dots join into one pattern;
            // downTime and eventTime stay 0.
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, (dot % 3 + 0.5f) * cell, (dot / 3 + 0.5f) * cell, 0));
            action = MotionEvent.ACTION_MOVE;
        }
        // The UP ends the gesture and so completes the pattern; its position does not matter.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * Pops the oldest intent started from this activity and asserts its class; the intent is
     * returned so the next screen is built with its extras.
     */
    private static Intent next(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Sets this app's usage-stats app-op in the shadow AppOpsManager: MODE_IGNORED leaves usage
     * access ungranted and MODE_ALLOWED grants it. This decides whether the flow passes through
     * AppPowerActivity.
     */
    private void setUsageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.getApplicationInfo().uid, app.getPackageName(), mode);
    }

    @Test
    public void firstVisitPicksAppsSetsThePatternAndProtects() throws Exception {
        installLaunchable("com.example.alpha", "Alpha");
        installLaunchable("com.example.beta", "Beta");
        // Creating the service runs its onCreate, which saves both packages to lockServiceList
        // before any screen reads them.
        Robolectric.buildService(AppLockService.class).create();
        setUsageAccess(AppOpsManager.MODE_IGNORED);

        MainActivity main = open(MainActivity.class, null);
        main.findViewById(R.id.main_jump_lock).performClick();
        AppLockActivity entry = open(AppLockActivity.class, next(main, AppLockActivity.class));
        AppFirstActivity first = open(AppFirstActivity.class, next(entry, AppFirstActivity.class));
        ListView apps = first.findViewById(R.id.app_first_lv);
        // Row 0 is the header, so Alpha is row 1 and Beta is row 2.
        assertEquals(3, apps.getChildCount()); // the header and the two apps
        assertEquals("Beta", text(apps.getChildAt(2), R.id.item_first_recycler_name));
        apps.getChildAt(2).findViewById(R.id.item_first_recycler_check).performClick();
        // The button counts checked apps, so one check gives "Protect (1)".
        assertEquals("Protect (1)", text(first, R.id.app_first_button));
        first.findViewById(R.id.app_first_button).performClick();

        AppLockActivity lock = open(AppLockActivity.class, next(first, AppLockActivity.class));
        PatternLockView pattern = lock.findViewById(R.id.lock_view);
        // Three dots are below the four-dot minimum, so only the toast appears and the screen
        // keeps waiting for a first pattern.
        draw(pattern, 0, 1, 2);
        assertEquals("Please enter the password above 4 digits.", ShadowToast.getTextOfLatestToast());
        // The first valid pattern, dots 0, 1, 2, 5, moves the screen on to confirmation.
        draw(pattern, 0, 1, 2, 5);
        assertEquals("Confirm unlock pattern", text(lock, R.id.lock_text_view));
        // A confirmation differing in its last dot is refused with a toast; the first pattern is
        // kept, so redrawing it next completes the setup.
        draw(pattern, 0, 1, 2, 4);
        assertEquals("The password you entered does not match the first time, please re-enter it.",
                ShadowToast.getTextOfLatestToast());
        // With usage access still ignored, a matching confirmation leads to AppPowerActivity
        // rather than to the list.
        draw(pattern, 0, 1, 2, 5);

        ActivityController<AppPowerActivity> power =
                Robolectric.buildActivity(AppPowerActivity.class, next(lock, AppPowerActivity.class)).setup();
        power.get().findViewById(R.id.app_power_button).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(power.get()).getNextStartedActivity().getAction());
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Pause and resume stand in for returning from the settings screen; on resume, the granted
        // access lets the screen move on to AppProtectActivity.
        power.pause().resume();

        AppProtectActivity protect = open(AppProtectActivity.class, next(power.get(), AppProtectActivity.class));
        ListView list = protect.findViewById(R.id.lock_list_view);
        assertEquals("Beta", text(list.getChildAt(0), R.id.item_protect_recycler_name));
        // The app checked on the first screen is listed first and checked, and the other app
        // follows unchecked.
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.item_protect_recycler_check)).isChecked());
        assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.item_protect_recycler_check)).isChecked());
        list.getChildAt(1).findViewById(R.id.item_protect_recycler_check).performClick();
        // Back saves the selection and starts ProtectService; the saved array keeps the earlier
        // choice first and appends the newly checked app.
        protect.onBackPressed();

        String saved = app.getSharedPreferences("appLockList", Context.MODE_PRIVATE).getString("protectSelectList", null);
        assertEquals("[\"com.example.beta\",\"com.example.alpha\"]", saved);
        assertEquals(ProtectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private void savePatternAndSelection() {
        // Seeds the state a finished first visit leaves. lockNum 1 keeps AppLockActivity from
        // sending the user to the first screen, and userName holds the pattern that dots 0, 1, 2,
        // 5 match. Beta is the only protected app.
        app.getSharedPreferences("firstEnterLock", Context.MODE_PRIVATE).edit().putInt("lockNum", 1).commit();
        app.getSharedPreferences("lockdata", Context.MODE_PRIVATE).edit()
                .putInt("jumpNum", 1).putString("userName", "0125").commit();
        app.getSharedPreferences("appLockList", Context.MODE_PRIVATE).edit()
                .putString("protectSelectList", new JSONArray().put("com.example.beta").toString()).commit();
    }

    @Test
    public void laterVisitChecksTheSavedPatternAndShowsTheSavedSelection() {
        installLaunchable("com.example.alpha", "Alpha");
        installLaunchable("com.example.beta", "Beta");
        Robolectric.buildService(AppLockService.class).create();
        savePatternAndSelection();

        AppLockActivity lock = open(AppLockActivity.class, null);
        // With a saved pattern, the screen asks for it to be drawn rather than set.
        assertEquals("Draw unlock pattern", text(lock, R.id.lock_text_view));
        PatternLockView pattern = lock.findViewById(R.id.lock_view);
        draw(pattern, 0, 1);
        assertEquals("Please enter the password above 4 digits.", ShadowToast.getTextOfLatestToast());
        draw(pattern, 0, 1, 2, 4);
        assertEquals("The password you entered is incorrect. Please re-enter it.", ShadowToast.getTextOfLatestToast());
        // A wrong pattern starts nothing, so the queue is still empty here.
        assertNull(shadowOf(lock).getNextStartedActivity());
        draw(pattern, 0, 1, 2, 5);

        AppProtectActivity protect = open(AppProtectActivity.class, next(lock, AppProtectActivity.class));
        ListView list = protect.findViewById(R.id.lock_list_view);
        // The saved selection comes first and checked, followed by the remaining lockable app.
        assertEquals("Beta", text(list.getChildAt(0), R.id.item_protect_recycler_name));
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.item_protect_recycler_check)).isChecked());
        assertEquals("Alpha", text(list.getChildAt(1), R.id.item_protect_recycler_name));
    }

    @Test
    public void aFirstPatternSetOnALaterVisitStillListsTheApps() {
        installLaunchable("com.example.alpha", "Alpha");
        Robolectric.buildService(AppLockService.class).create();
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // The first screen's Protect was pressed, but its lock screen was left without a pattern.
        app.getSharedPreferences("firstEnterLock", Context.MODE_PRIVATE).edit().putInt("lockNum", 1).commit();

        // lockNum is set but userName is not, so this screen first takes a new pattern and then
        // its confirmation, which is why the same drawing is made twice.
        AppLockActivity lock = open(AppLockActivity.class, null);
        PatternLockView pattern = lock.findViewById(R.id.lock_view);
        draw(pattern, 0, 1, 2, 5);
        draw(pattern, 0, 1, 2, 5);
        // Usage access is already allowed, so the list opens directly, with no AppPowerActivity.
        AppProtectActivity protect = open(AppProtectActivity.class, next(lock, AppProtectActivity.class));
        ListView list = protect.findViewById(R.id.lock_list_view);
        assertEquals("Alpha", text(list.getChildAt(0), R.id.item_protect_recycler_name));
        // With no saved selection, Alpha is listed unchecked.
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.item_protect_recycler_check)).isChecked());
    }

    @Test
    public void firstScreensBackOpensTheConfirmDialog() {
        AppFirstActivity first = open(AppFirstActivity.class, null);
        first.onBackPressed();
        // Showing a DialogFragment commits a fragment transaction that runs on the main looper, so
        // idle is needed before the tag can be found.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) first.getFragmentManager().findFragmentByTag("LockDialog");
        assertTrue(dialog.getDialog().isShowing());
        // Yes dismisses the dialog and keeps the first screen open.
        dialog.getDialog().findViewById(R.id.dialog_yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.isFinishing());

        // The back view opens the same dialog as the back key.
        first.findViewById(R.id.app_first_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        dialog = (DialogFragment) first.getFragmentManager().findFragmentByTag("LockDialog");
        dialog.getDialog().findViewById(R.id.dialog_no).performClick();
        // No finishes the first screen.
        assertTrue(first.isFinishing());
    }

    /**
     * Polls in real time rather than on the looper's clock. Each round runs what is queued on the
     * main looper, pops the application's started-activity queue, then sleeps 50 ms so other
     * threads get time to run. Returns null if nothing starts within millis.
     */
    private Intent waitForStartedActivity(long millis) throws InterruptedException {
        for (long end = System.nanoTime() + millis * 1_000_000; System.nanoTime() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) return started;
            Thread.sleep(50);
        }
        return null;
    }

    /** Records the package as just used, which the watcher takes as the app in front. */
    private void bringToFront(String packageName) {
        UsageStatsManager usage = (UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE);
        // The entry spans every time from 0 to Long.MAX_VALUE, so any query range includes it, and
        // lastTimeUsed is the current elapsedRealtime, so it counts as the latest use.
        shadowOf(usage).addUsageStats(UsageStatsManager.INTERVAL_BEST, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE)
                .setLastTimeUsed(SystemClock.elapsedRealtime()).build());
    }

    @Test
    public void protectedAppInFrontIsLockedOnceUntilScreenOff() throws Exception {
        installLaunchable("com.example.beta", "Beta");
        savePatternAndSelection();
        bringToFront("com.example.beta");

        Robolectric.buildService(ProtectService.class).create();
        // Allows the service up to 3000 ms to notice Beta in front and start AppTopActivity for
        // it.
        Intent top = waitForStartedActivity(3000);
        assertEquals(AppTopActivity.class.getName(), top.getComponent().getClassName());
        assertEquals("com.example.beta", top.getStringExtra("pkName"));
        // Beta stays in front, yet nothing starts within 2.5 s, so an app is locked once rather
        // than on every check.
        assertNull(waitForStartedActivity(2500));
        // Screen off clears that state, so the same app in front is locked again.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals(AppTopActivity.class.getName(), waitForStartedActivity(3000).getComponent().getClassName());

        AppTopActivity lock = open(AppTopActivity.class, top);
        assertEquals("Beta", text(lock, R.id.top_app_name));
        // The lock screen checks the same saved pattern; a wrong last dot gives the error toast
        // and keeps the screen open.
        draw(lock.findViewById(R.id.top_app_lock), 0, 1, 2, 4);
        assertEquals("The password you entered is incorrect. Please re-enter it.", ShadowToast.getTextOfLatestToast());
        // The right pattern finishes the lock screen, leaving the protected app usable.
        draw(lock.findViewById(R.id.top_app_lock), 0, 1, 2, 5);
        assertTrue(lock.isFinishing());

        AppTopActivity other = open(AppTopActivity.class, top);
        // Back does not return into the protected app: it starts a home intent and finishes.
        other.onBackPressed();
        Intent home = shadowOf(other).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(other.isFinishing());
    }

    @Test
    public void aDestroyedProtectServiceStopsWatching() throws Exception {
        installLaunchable("com.example.beta", "Beta");
        savePatternAndSelection();
        // destroy runs right after create, before Beta is in front, so a watcher still running
        // would start AppTopActivity within the 3 s wait.
        Robolectric.buildService(ProtectService.class).create().destroy();
        bringToFront("com.example.beta");
        assertNull(waitForStartedActivity(3000));
    }
}
