/*
 * Checks that SplashActivity starts its three services in a fixed order, then opens MainActivity
 * after five seconds and finishes itself. The started-service queue is popped in start order, so
 * swapping two starts in the splash fails the first assertions.
 */
package com.star.tears.staroptimizerexpert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.star.tears.staroptimizerexpert.service.AppLockService;
import com.star.tears.staroptimizerexpert.service.ProgressAppService;
import com.star.tears.staroptimizerexpert.service.VirusService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void splashStartsTheServicesAndOpensMainAfterFiveSeconds() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(ProgressAppService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(VirusService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        assertEquals(AppLockService.class.getName(), app.getNextStartedService().getComponent().getClassName());

        // Nothing started after 4900 ms, then MainActivity started after 100 ms more, pins the
        // delay to more than 4.9 s and at most 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
