/*
 * Helpers shared by the screen tests, built around waitFor, which polls a condition while it
 * advances Robolectric's main looper, until the condition holds or 10 s of wall time pass.
 * nextStarted uses waitFor to pick up the intent of the next started activity. open builds the
 * activity that an intent names, and follow chains the two to move from one screen to the next.
 * sendReport builds on the same loop, and texts walks a view tree for what it shows. Call server
 * at the start of a test, because sendReport expects the report list to be empty before it runs.
 */
package com.alvolia.android.dating.doodoo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import apiserver.ApiServer;
import apiserver.Store;

/** Shared test helpers: the API stand-in, bounded waits on the main looper, and screen-to-screen moves. */
public final class TestSupport {

    private TestSupport() {
    }

    /** The API server stand-in, started once per JVM; its store is emptied for every test that calls this. */
    public static ApiServer server() {
        ApiServer server = ApiServer.start();
        server.reset();
        return server;
    }

    /** Runs the main looper (and its clock) until the condition holds, for 10 s at the most. */
    public static void waitFor(Callable<Boolean> condition) {
        // The deadline uses wall time, not the looper clock. Each round sleeps at least 20 ms, so
        // there are at most about 500 rounds, which move the looper's clock on by up to about 25
        // s.
        long end = System.currentTimeMillis() + 10000;
        try {
            // The condition is checked before any idling, so one that already holds returns at
            // once.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
                // The real sleep gives work on other threads time to finish, which idling the
                // looper alone cannot do.
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Sends the open report dialog with the given type and reason; returns the one report the server got. */
    public static Store.Report sendReport(ApiServer server, final Dialog dialog, int typeButton, String reason) {
        // The type is chosen first, then the reason is typed, then done is pressed; done closes
        // the dialog, which is awaited.
        dialog.findViewById(typeButton).performClick();
        ((EditText) dialog.findViewById(R.id.edt_incorrect)).setText(reason);
        dialog.findViewById(R.id.tvw_done).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return !dialog.isShowing(); }
        });
        assertEquals("Thank you. Your report has been received.", ShadowToast.getTextOfLatestToast());
        // This holds only if the server's list was empty before, as server() leaves it.
        assertEquals(1, server.reports().size());
        return server.reports().get(0);
    }

    /** Waits for the next activity started in the app and returns its intent. */
    public static Intent nextStarted() {
        final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous Callable hand out the intent, since a captured
        // local must be final.
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each started activity
                // is returned once, in start order.
                next[0] = app.getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Creates, starts and resumes the activity that the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Opens the activity that the app starts next. */
    public static <T extends Activity> T follow() {
        return open(nextStarted());
    }

    /**
     * FileProvider keeps each authority's roots in a static cache, but Robolectric gives every test its own external
     * storage directory: let it read the roots again before a test's photo crop.
     */
    public static void forgetFileProviderRoots() throws Exception {
        // This reads the private static field by name; if it is missing, NoSuchFieldException
        // reaches the caller.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** Every text that a shown TextView (buttons included) holds under the view. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        // An invisible or gone view is skipped together with everything under it.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and EditTexts are TextViews too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // The walk is depth-first, with children in index order, so the list follows the
            // layout.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
