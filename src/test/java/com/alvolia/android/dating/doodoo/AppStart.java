/*
 * Drives the app from its launcher screen as a watching user would: each pass runs the main looper
 * in short steps, prints every newly shown dialog once, and opens the next started activity
 * through TestSupport.open.
 */
package com.alvolia.android.dating.doodoo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

import apiserver.ApiServer;

/**
 * The app's start command (see README): starts the API server stand-in, then the launcher StartActivity under
 * Robolectric, and prints each screen the app reaches with the texts it shows, until no new screen comes for 10 s.
 * Its name keeps it out of the normal test run; run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void run() throws Exception {
        ApiServer.start();
        Activity screen = Robolectric.buildActivity(StartActivity.class).setup().get();
        show(screen);
        Dialog lastDialog = null;
        // screens counts only the screens opened after the first, so at most eleven are printed.
        for (int screens = 0; screens < 10; ) {
            Intent next = null;
            long end = System.currentTimeMillis() + 10000;
            while (next == null && System.currentTimeMillis() < end) {
                // Runs main-looper tasks due in the next 50 ms of virtual time; the short real
                // sleep gives background threads time to post their results.
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
                Thread.sleep(20);
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                Dialog dialog = ShadowDialog.getLatestDialog();
                // lastDialog keeps a dialog that stays on screen across polls from being printed
                // again.
                if (dialog != null && dialog != lastDialog && dialog.isShowing()) {
                    lastDialog = dialog;
                    System.out.println("  dialog: " + TestSupport.texts(dialog.getWindow().getDecorView()));
                }
            }
            // An intent without a component names no activity that can be built here, so it ends
            // the run just like a timeout does.
            if (next == null || next.getComponent() == null) {
                System.out.println("no new screen for 10 s; stopping");
                return;
            }
            screen = TestSupport.open(next);
            show(screen);
            screens++;
        }
    }

    private static void show(Activity screen) {
        System.out.println("screen: " + screen.getClass().getSimpleName());
        System.out.println("  texts: " + TestSupport.texts(screen.getWindow().getDecorView()));
    }
}
