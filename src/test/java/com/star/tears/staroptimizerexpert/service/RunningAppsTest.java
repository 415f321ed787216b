/*
 * Robolectric tests of Boost, Clean and the CPU cooler that start real Linux processes with bash's
 * exec -a, so each process's command line begins with a package name that is also installed as a
 * fake package. A shadow of ActivityManager answers memory queries from a static map keyed by pid,
 * which startProcess fills in and endProcesses clears. Each test installs packages, starts
 * processes, then starts ProgressAppService and registers it as the bind target. It waits until
 * the service first reports memory, then drives the activities by advancing the paused main
 * looper's clock. The tests need bash and /proc, so they run only on Linux.
 */
package com.star.tears.staroptimizerexpert.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.GradientDrawable;
import android.os.Debug;
import android.os.Looper;
import android.text.SpannedString;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.b.a.process.stat.ProcessInfo;
import com.star.tears.staroptimizerexpert.R;
import com.star.tears.staroptimizerexpert.ResultActivity;
import com.star.tears.staroptimizerexpert.boost.BoostStartActivity;
import com.star.tears.staroptimizerexpert.clean.CleanStartActivity;
import com.star.tears.staroptimizerexpert.cpu.CpuListActivity;
import com.star.tears.staroptimizerexpert.cpu.ListSnowActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Boost, Clean and the CPU cooler, with a real process whose name is an installed package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunningAppsTest.ShadowProcessMemory.class)
public class RunningAppsTest {

    /** Does Android's part of getProcessMemoryInfo, which Robolectric leaves null. */
    @Implements(ActivityManager.class)
    public static class ShadowProcessMemory extends ShadowActivityManager {
        /**
         * Static because Robolectric creates the shadow instances itself, so the test can reach
         * the values only through the class. A ConcurrentHashMap, so the test can write it while
         * other threads read it during getProcessMemoryInfo.
         */
        static final Map<Integer, Integer> privateDirtyKb = new ConcurrentHashMap<>();

        @Implementation
        protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
            // Returns one entry per requested pid, in the same order; a pid with no entry in the
            // map gets 0 kB.
            Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
            for (int i = 0; i < pids.length; i++) {
                infos[i] = new Debug.MemoryInfo();
                // Only otherPrivateDirty is set, and Debug.MemoryInfo's total private dirty adds
                // the other fields, which stay 0, so the total equals this value.
                infos[i].otherPrivateDirty = privateDirtyKb.getOrDefault(pids[i], 0);
            }
            return infos;
        }
    }

    private final List<Process> processes = new ArrayList<>();

    @After
    public void endProcesses() {
        // The sleep processes would otherwise outlive the test by up to 60 s. The static map would
        // also carry its pids over into the next test.
        for (Process process : processes) process.destroyForcibly();
        ShadowProcessMemory.privateDirtyKb.clear();
    }

    private long startProcess(String name, int privateDirtyKb) throws Exception {
        // exec replaces bash with sleep under the same pid, and -a sets its argv[0], so the pid
        // reported here belongs to the renamed sleep process.
        Process process = new ProcessBuilder("bash", "-c", "exec -a " + name + " sleep 60").start();
        processes.add(process);
        // For up to about 2 s, this polls until the exec has taken effect; until then the command
        // line is still bash's. If it never matches, the loop ends without failing.
        for (int i = 0; i < 200; i++) {
            String cmdline = new String(Files.readAllBytes(Paths.get("/proc/" + process.pid() + "/cmdline")));
            if (cmdline.startsWith(name + "\0")) break;
            Thread.sleep(10);
        }
        ShadowProcessMemory.privateDirtyKb.put((int) process.pid(), privateDirtyKb);
        return process.pid();
    }

    /**
     * Installs without an APK path; flags such as FLAG_SYSTEM mark the package as a system app.
     */
    private static void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = new SpannedString(label);
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Creates the service as Android would for a bind, and waits until it has listed the processes. */
    private ProgressAppService startService() {
        ProgressAppService service = Robolectric.buildService(ProgressAppService.class).create().get();
        // This binds by component name, unlike VirusScanTest, which binds by intent.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), ProgressAppService.class),
                service.onBind(null));
        final boolean[] loaded = {false};
        // The first call of this listener is treated as the point at which the service has listed
        // the processes.
        service.setMemoryListener(memory -> loaded[0] = true);
        waitFor(loaded);
        return service;
    }

    private static void waitFor(boolean[] done) {
        // This waits for at most 500 rounds of 20 ms, about 10 s. idle() runs only tasks that are
        // already due and never moves the clock forward.
        for (int i = 0; i < 500 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done[0]);
    }

    /** One user app, "Example", running with 2048 kB, and the service that has listed it. */
    private void runExampleApp() throws Exception {
        install("com.example.app", "Example", 0);
        startProcess("com.example.app", 2048);
        startService();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * If no activity was started, getComponent is called on null and the test fails with a
     * NullPointerException.
     */
    private static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void boostShowsTheRunningAppsIconAndOpensItsResult() throws Exception {
        runExampleApp();
        BoostStartActivity boost = Robolectric.buildActivity(BoostStartActivity.class).setup().get();
        // Moves the fake clock forward by 100 ms so that the icons can be filled in before they
        // are read.
        idleFor(100);
        ImageView icon = boost.findViewById(R.id.boost_one_layout_icon_one);
        assertFalse(icon.getDrawable() instanceof GradientDrawable);
        // Only one app runs, so the first icon is that app's own icon and the second icon keeps a
        // GradientDrawable.
        assertTrue(((ImageView) boost.findViewById(R.id.boost_one_layout_icon_two)).getDrawable() instanceof GradientDrawable);

        // 4500 ms of fake time lets the boost run its course and then open the result with type 1.
        idleFor(4500);
        assertEquals(1, nextStarted(boost, ResultActivity.class).getIntExtra("resultType", 0));
        assertTrue(boost.isFinishing());
    }

    @Test
    public void cleanListsTheAppWithItsSizeAndCleansTheTickedSize() throws Exception {
        runExampleApp();
        CleanStartActivity clean = Robolectric.buildActivity(CleanStartActivity.class).setup().get();
        idleFor(100);
        ListView list = clean.findViewById(R.id.clean_one_list);
        assertEquals(1, list.getChildCount());
        assertEquals("Example", ((TextView) list.getChildAt(0).findViewById(R.id.item_clean_name)).getText().toString());
        // 2048 kB is 2048 * 1024 = 2,097,152 bytes, shown as 2.097 million bytes rounded to "2.10
        // MB".
        assertEquals("2.10 MB", ((TextView) list.getChildAt(0).findViewById(R.id.item_clean_data)).getText().toString());

        ((CheckBox) list.getChildAt(0).findViewById(R.id.item_clean_check)).performClick();
        // Ticking the only row makes the selected total equal that row's size.
        assertEquals("2.10 MB", ((TextView) clean.findViewById(R.id.clean_one_data_text)).getText().toString());
        clean.findViewById(R.id.clean_one_button).performClick();
        idleFor(1100);
        Intent result = nextStarted(clean, ResultActivity.class);
        assertEquals(2, result.getIntExtra("resultType", 0));
        // The ticked size is passed on in bytes: 2048 * 1024.
        assertEquals(2048L * 1024, result.getLongExtra("cleanSize", 0));
    }

    @Test
    public void cpuCoolerListsTheAppTickedAndCoolsDown() throws Exception {
        runExampleApp();
        CpuListActivity cpu = Robolectric.buildActivity(CpuListActivity.class).setup().get();
        idleFor(1500);
        int target = Integer.parseInt(((TextView) cpu.findViewById(R.id.temp_num)).getText().toString());
        // The shown target temperature must lie between 35 and 42 inclusive.
        assertTrue("temp " + target, target >= 35 && target <= 42);
        ListView list = cpu.findViewById(R.id.cpu_list);
        assertEquals("Example", ((TextView) list.getChildAt(0).findViewById(R.id.item_clean_name)).getText().toString());
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.item_clean_check)).isChecked());

        cpu.findViewById(R.id.cpu_button).performClick();
        Intent snowIntent = nextStarted(cpu, ListSnowActivity.class);
        assertEquals(target, snowIntent.getIntExtra("tempNum", 0));
        ListSnowActivity snow = Robolectric.buildActivity(ListSnowActivity.class, snowIntent).setup().get();
        idleFor(3300);
        // After 3300 ms the lower text shows the target minus 8; for example, a target of 40 gives
        // "32°C".
        assertEquals((target - 8) + "°C", ((TextView) snow.findViewById(R.id.cpu_text_bottom)).getText().toString());
        idleFor(300);
        assertEquals(3, nextStarted(snow, ResultActivity.class).getIntExtra("resultType", 0));
    }

    @Test
    public void processesOfOnePackageSumTheirMemoryAndSystemAppsAreLeftOut() throws Exception {
        install("com.example.app", "Example", 0);
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        startProcess("com.example.app", 1000);
        // A process named with a :suffix counts toward its package, so 1000 + 500 kB give
        // 1,536,000 bytes for "com.example.app".
        startProcess("com.example.app:remote", 500);
        startProcess("com.example.system", 300);
        ProgressAppService service = startService();
        final Map<String, Long>[] memory = new Map[1];
        // No wait follows, so this assertion relies on the listener being called at once with the
        // memory already loaded. The system app is expected to be missing from the map.
        service.setMemoryListener(loaded -> memory[0] = loaded);
        assertEquals(1, memory[0].size());
        assertEquals(1500L * 1024, (long) memory[0].get("com.example.app"));
        final int[] icons = new int[2];
        service.setIconListener(all -> icons[0] = all.size());
        service.setUserIconListener(user -> icons[1] = user.size());
        // Three processes run, but only one user package; the two icon listeners are expected to
        // report 3 and 1.
        assertEquals(3, icons[0]);
        assertEquals(1, icons[1]);
    }

    @Test(expected = ProcessInfo.ProcessNotFoundException.class)
    public void aProcessThatIsGoneIsNotFound() throws Exception {
        long pid = startProcess("com.example.gone", 0);
        // JUnit makes a new test instance for each test, so the list holds only the process just
        // started.
        Process process = processes.get(0);
        // waitFor reaps the killed child. Without it, a zombie could keep its /proc entry and the
        // pid could still be found.
        process.destroyForcibly().waitFor();
        new ProcessInfo((int) pid);
    }
}
