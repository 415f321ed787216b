/*
 * Checks the home screen's navigation: each entry view and the top circle must start their
 * screens, and the drawer must open with its items starting their intents. It also checks that the
 * about screen shows the app name. JUnit builds a new instance for every test, so each test gets a
 * freshly set up MainActivity from the field.
 */
package com.star.tears.staroptimizerexpert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;

import com.star.tears.staroptimizerexpert.applock.AppLockActivity;
import com.star.tears.staroptimizerexpert.boost.BoostStartActivity;
import com.star.tears.staroptimizerexpert.clean.CleanStartActivity;
import com.star.tears.staroptimizerexpert.cpu.CpuListActivity;
import com.star.tears.staroptimizerexpert.scan.LightScanActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Clicks the view and pops the oldest started intent, so a click must start at least one
     * activity, or the chained call throws NullPointerException.
     */
    private String clickAndGetStarted(int id) {
        main.findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void entriesAndCircleOpenTheirScreens() {
        assertEquals(BoostStartActivity.class.getName(), clickAndGetStarted(R.id.main_jump_boost));
        assertEquals(CleanStartActivity.class.getName(), clickAndGetStarted(R.id.main_jump_clean));
        assertEquals(AppLockActivity.class.getName(), clickAndGetStarted(R.id.main_jump_lock));
        assertEquals(CpuListActivity.class.getName(), clickAndGetStarted(R.id.main_jump_cpu));
        assertEquals(LightScanActivity.class.getName(), clickAndGetStarted(R.id.main_in_top_two_cirlce));
    }

    /**
     * 100 steps of 16 ms give 1.6 s of looper time, and computeScroll after each step advances the
     * drawer's settle animation as a frame draw would.
     */
    private void settleDrawer(DrawerLayout drawer) {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    @Test
    public void drawerOpensAndItsItemsOpenPrivacyAboutAndFeedback() {
        DrawerLayout drawer = main.findViewById(R.id.main_in_draw);
        main.findViewById(R.id.main_jump_draw).performClick();
        settleDrawer(drawer);
        // Gravity.LEFT names the drawer on the left edge; the check fails if the settle loop ends
        // before the drawer is fully open.
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));

        main.findViewById(R.id.draw_layout_privacy).performClick();
        // The privacy item starts an ACTION_VIEW intent whose data is the privacy page address.
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://optimizer.example/privacy.html", privacy.getDataString());

        main.findViewById(R.id.draw_layout_contact).performClick();
        // The contact item wraps an ACTION_SEND email in a chooser; the inner intent is read back
        // from EXTRA_INTENT, and its first EXTRA_EMAIL recipient is checked.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("feedback@optimizer.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        assertEquals(AboutActivity.class.getName(), clickAndGetStarted(R.id.draw_layout_about));
        // Opening about must also close the drawer, so the drawer is settled again before the
        // check.
        settleDrawer(drawer);
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
    }

    @Test
    public void aboutShowsTheAppName() {
        Activity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        about.getWindow().getDecorView().findViewsWithText(found,
                about.getString(R.string.app_name), View.FIND_VIEWS_WITH_TEXT);
        // found.get(0) throws IndexOutOfBoundsException when no view carries the name, and isShown
        // also requires every ancestor to be visible.
        assertTrue(found.get(0).isShown());
    }
}
