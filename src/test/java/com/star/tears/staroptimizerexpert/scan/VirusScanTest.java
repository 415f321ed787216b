/*
 * Robolectric tests of virus scanning: each test installs fake packages whose APK files hold
 * either the EICAR text or plain text, then starts VirusService and ProgressAppService by hand.
 * Each service is registered as the target of a bind, so the scan and threat-list activities
 * connect to these same instances. Scanning finishes off the main thread, so the helpers advance
 * the paused main looper and also sleep in real time until a condition holds or a limit is
 * reached. The package manager and the shared preferences reached through the application are the
 * state that the services and the test share. ScanView and VirusScanEngine are also driven
 * directly.
 */
package com.star.tears.staroptimizerexpert.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.SpannedString;
import android.widget.ListView;
import android.widget.TextView;

import com.star.tears.staroptimizerexpert.R;
import com.star.tears.staroptimizerexpert.ResultActivity;
import com.star.tears.staroptimizerexpert.service.ProgressAppService;
import com.star.tears.staroptimizerexpert.service.VirusService;
import com.star.tears.staroptimizerexpert.utils.ScanEngine;
import com.star.tears.staroptimizerexpert.utils.ScanView;
import com.star.tears.staroptimizerexpert.utils.ThreatItem;
import com.star.tears.staroptimizerexpert.utils.VirusScanEngine;
import com.trustlook.sdk.b.b;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The virus service, the scan screen and the threat list, with APK files that are or are not the
 * EICAR anti-virus test file.
 */
@RunWith(RobolectricTestRunner.class)
public class VirusScanTest {
    /**
     * Written into an APK as US-ASCII bytes by install; a package with this content is expected to
     * be reported with the first detail "EICAR-Test-File".
     */
    private static final String EICAR =
            "X5O!P%@AP[4\\PZX54(P^)7CC)7}$EICAR-STANDARD-ANTIVIRUS-TEST-FILE!$H+H*";
    /**
     * The value the test expects as the second detail of a threat, both on ThreatItem and in the
     * third text of a result row.
     */
    private static final String EICAR_MD5 = "44d88612fea8a8f36de82e1278abb02f";

    /**
     * JUnit gives each test a new folder and deletes it afterwards, so APK files never carry over
     * between tests.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The same application serves as the bind target, the broadcast sender and the package
     * manager, so the services and the activities built in a test all see the packages installed
     * here.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Installs a package with a styled label and the given text as its APK. */
    private void install(String packageName, String label, String apkContent) throws Exception {
        // newFile fails if the file already exists, so each package name can be installed only
        // once per test.
        File apk = folder.newFile(packageName + ".apk");
        // US-ASCII keeps one byte per character, so the file holds exactly the characters of the
        // given text.
        Files.write(apk.toPath(), apkContent.getBytes(StandardCharsets.US_ASCII));
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // A SpannedString and not a String, so the assertions that compare the app name with a
        // plain String pass only if the label is turned into plain text.
        info.applicationInfo.nonLocalizedLabel = new SpannedString(label);
        // The only link from the package to its APK content; the threat assertions rely on the
        // scan reading this path.
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Polls for at most 1000 rounds. Each round moves Robolectric's clock forward by 20 ms and
     * runs due main-thread tasks, then sleeps 20 ms of real time so that background threads can
     * progress too. The wait is therefore capped at roughly 20 s of wall time.
     */
    private static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Checked once more, so a wait that runs out fails the test instead of returning quietly.
        assertTrue(condition.getAsBoolean());
    }

    /** Creates the service as Android would for a bind, and waits for its first scan. */
    private VirusService startVirusService(int threats) {
        VirusService service = Robolectric.buildService(VirusService.class).create().get();
        // Binds made with this intent get the service's own binder, so activities reach this
        // instance and its threat list.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, VirusService.class),
                new ComponentName(app, VirusService.class), service.onBind(null));
        // With threats set to 0 the condition is already true, so the method returns at once
        // without waiting for any scan.
        waitUntil(() -> service.getVirusInfos().size() >= threats);
        return service;
    }

    private void bindProgressService() {
        ProgressAppService service = Robolectric.buildService(ProgressAppService.class).create().get();
        // Registered the same way, but not waited for; only the scan activity needs it bound.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, ProgressAppService.class),
                new ComponentName(app, ProgressAppService.class), service.onBind(null));
    }

    /**
     * The condition stays false until the deadline, so the looper keeps idling for the whole
     * period; for example, 500 ms takes about a dozen rounds. Any period past the waitUntil cap
     * makes the test fail.
     */
    private static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() >= end);
    }

    @Test
    public void serviceFindsTheThreatThenScansTheCachedListOnItsNextStart() throws Exception {
        install("com.example.infected", "Infected App", EICAR);
        install("com.example.clean", "Clean App", "a clean apk");
        // The list is checked only after settle(500), so a second threat that arrives late into
        // the same list would fail the size check.
        List<ThreatItem> threats = startVirusService(1).getVirusInfos();
        settle(500);
        assertEquals(1, threats.size());
        assertEquals("com.example.infected", threats.get(0).getPackageName());
        assertEquals("Infected App", threats.get(0).getAppName());
        assertEquals("EICAR-Test-File", threats.get(0).getFirstDetail());
        assertEquals(EICAR_MD5, threats.get(0).getSecondDetail());

        // Not in the cached list, so the next start does not scan it.
        install("com.example.later", "Later App", EICAR);
        // A second service instance is started over the same shared preferences the first one
        // filled.
        List<ThreatItem> cached = startVirusService(1).getVirusInfos();
        settle(500);
        assertEquals(1, cached.size());
        assertEquals("com.example.infected", cached.get(0).getPackageName());
    }

    @Test
    public void anAddedPackageIsScanned() throws Exception {
        // Returns at once, because zero threats are awaited.
        List<ThreatItem> threats = startVirusService(0).getVirusInfos();
        // Once the first list is saved, the first scan can no longer pick up the new package.
        waitUntil(() -> app.getSharedPreferences("PkgInfoBeanKey", 0).getBoolean("PkgInfoBean", false));
        install("com.example.added", "Added App", EICAR);
        // The broadcast is sent by hand with a package: URI, because installing the package
        // through the shadow sends no broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.added")));
        // The list fetched before the install has to grow, so the new threat must be added to that
        // same list object.
        waitUntil(() -> threats.size() == 1);
        assertEquals("Added App", threats.get(0).getAppName());
    }

    @Test
    public void scanWithAThreatOpensTheThreatListWhichUninstallsAndDropsIt() throws Exception {
        install("com.example.infected", "Infected App", EICAR);
        VirusService service = startVirusService(1);
        bindProgressService();
        LightScanActivity scan = Robolectric.buildActivity(LightScanActivity.class).setup().get();
        TextView body = scan.findViewById(R.id.scan_text_body);
        waitUntil(() -> body.getText().toString().equals("1 Threat Found"));
        // The text appearing is not enough; the result screen is started later, so the test waits
        // again for it.
        waitUntil(() -> shadowOf(scan).peekNextStartedActivity() != null);
        assertEquals(LightScanResultActivity.class.getName(),
                shadowOf(scan).getNextStartedActivity().getComponent().getClassName());

        // The controller is kept so that this list can be destroyed before the second list is
        // built and the same kind of removal broadcasts are sent.
        ActivityController<LightScanResultActivity> controller =
                Robolectric.buildActivity(LightScanResultActivity.class).setup();
        Activity list = controller.get();
        assertEquals("1 ISSUES", ((TextView) list.findViewById(R.id.scan_result_num)).getText().toString());
        ListView rows = list.findViewById(R.id.scan_result_list);
        assertEquals("Infected App", ((TextView) rows.getChildAt(0).findViewById(R.id.item_scan_app_name)).getText().toString());
        assertEquals("EICAR-Test-File", ((TextView) rows.getChildAt(0).findViewById(R.id.item_scan__text_two)).getText().toString());
        assertEquals(EICAR_MD5, ((TextView) rows.getChildAt(0).findViewById(R.id.item_scan_text_three)).getText().toString());

        rows.getChildAt(0).findViewById(R.id.item_scan_uninstall).performClick();
        Intent uninstall = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.infected", uninstall.getDataString());
        // With one threat, the all-uninstall button starts the same delete request as the row's
        // button.
        list.findViewById(R.id.scan_result_jump).performClick();
        assertEquals("package:com.example.infected", shadowOf(list).getNextStartedActivity().getDataString());

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.infected")));
        // Runs the removal work queued on the main looper before the row count is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, rows.getAdapter().getCount());
        assertTrue(list.isFinishing());
        controller.destroy();

        // Two threats: dropping the last-listed one keeps the list open; dropping the other closes it.
        install("com.example.second", "Second App", EICAR);
        // Packages are added one at a time, each awaited, so "Second App" is listed before "Third
        // App".
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.second")));
        waitUntil(() -> service.getVirusInfos().size() == 1);
        install("com.example.third", "Third App", EICAR);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.third")));
        waitUntil(() -> service.getVirusInfos().size() == 2);
        Activity twoThreats = Robolectric.buildActivity(LightScanResultActivity.class).setup().get();
        assertEquals("2 ISSUES", ((TextView) twoThreats.findViewById(R.id.scan_result_num)).getText().toString());
        ListView twoRows = twoThreats.findViewById(R.id.scan_result_list);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.third")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, twoRows.getAdapter().getCount());
        // After "Third App" is removed, only "Second App" is left in the adapter.
        assertEquals("Second App", ((ThreatItem) twoRows.getAdapter().getItem(0)).getAppName());
        assertFalse(twoThreats.isFinishing());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.second")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, twoRows.getAdapter().getCount());
        assertTrue(twoThreats.isFinishing());
    }

    @Test
    public void uninstallAllBeforeTheServiceConnectsOpensNothing() {
        // A bind to VirusService now fails, so the list never receives a service and the button
        // has no threats to act on.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, VirusService.class));
        Activity list = Robolectric.buildActivity(LightScanResultActivity.class).setup().get();
        list.findViewById(R.id.scan_result_jump).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void theDialStopsAfterItsLastStepAndCompletesOnce() {
        // Built without a window or a layout pass; only the listener callbacks are checked.
        ScanView dial = new ScanView(app);
        AtomicInteger steps = new AtomicInteger(), completions = new AtomicInteger();
        dial.setOnBiaoPanListener(new ScanView.ScanListener() {
            @Override
            public void onScanComplete() {
                completions.incrementAndGet();
            }

            @Override
            public void onScanProgress(int progress) {
                steps.incrementAndGet();
            }
        });
        // Never drawn while it steps, as when the screen is hidden or closed.
        dial.setIndex(2);
        settle(1000);
        // Index 2 is expected to give exactly three progress calls within the second, with no draw
        // in between.
        assertEquals(3, steps.get());
        // The 10 by 10 bitmap only gives the dial something to draw into.
        Canvas canvas = new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        dial.draw(canvas);
        // Drawn twice, so a completion reported on every draw would make the count 2 instead of 1.
        dial.draw(canvas);
        assertEquals(1, completions.get());
    }

    @Test
    public void scanWithoutThreatsOpensTheSafeResult() {
        // Returns at once, so the scan screen may connect before the first scan has ended.
        startVirusService(0);
        bindProgressService();
        LightScanActivity scan = Robolectric.buildActivity(LightScanActivity.class).setup().get();
        waitUntil(() -> shadowOf(scan).peekNextStartedActivity() != null);
        Intent result = shadowOf(scan).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), result.getComponent().getClassName());
        // Defaults to 0 when the extra is missing, so an intent without resultType fails the check
        // against 99.
        assertEquals(99, result.getIntExtra("resultType", 0));
    }

    @Test
    public void anUnreadableApkEndsInAnError() {
        // One-element arrays let the anonymous listener store results in variables the test can
        // read.
        final String[] error = {null};
        final List<b>[] results = new List[1];
        VirusScanEngine engine = new VirusScanEngine(app);
        // The APK file is never created, so the engine has nothing it can read.
        engine.scanPackages(Collections.singletonList(new com.trustlook.sdk.a.a().a("com.example.missing",
                new File(folder.getRoot(), "missing.apk").getPath())), new ScanEngine.ScanResultListener() {
            @Override
            public void onScanResult(List<b> found) {
                results[0] = found;
            }

            @Override
            public void onScanError(String message) {
                error[0] = message;
            }
        }, 7);
        waitUntil(() -> error[0] != null);
        // Checked only once the error has arrived: at that point no result list has been
        // delivered.
        assertNull(results[0]);
    }
}
