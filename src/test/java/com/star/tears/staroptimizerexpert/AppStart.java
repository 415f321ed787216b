/*
 * Drives the app's launch under Robolectric and prints what a user would see next. SplashActivity
 * is created and resumed first. The services it started are then drained from the shadow queue and
 * run through create and one start command, with any binder registered for later binds. Only after
 * that is the main looper advanced, so delayed work posted by the splash runs with the services
 * already up.
 */
package com.star.tears.staroptimizerexpert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/**
 * Starts the app as its launcher would, under Robolectric (the host here): opens SplashActivity,
 * creates the services it starts (the host's part), lets the 5 s pass and prints the screen that
 * shows then, with its texts. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // getNextStartedService removes each intent it returns. The loop therefore ends once every
        // queued start has been handled, including starts that a created service queues itself.
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            Class<? extends Service> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            // startCommand(0, 1) delivers the start with no flags and start id 1.
            Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
            IBinder binder = service.onBind(intent);
            if (binder != null) {
                // Registering the binder makes later bindService calls for this component receive
                // it.
                app.setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            }
            System.out.println("Service started: " + type.getSimpleName());
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // The next screen is built from the intent the splash started, so its component and extras
        // reach the new activity.
        Intent next = shadowOf(splash).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                .setup().get();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(screen.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth first and prints each TextView with non-empty text, indented by
     * two spaces in layout order; Buttons are included as TextView subclasses.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
