/*
 * Checks how LocationActivity handles picks from its location list, for a member who is not
 * premium and for one who is. open waits for the list adapter and its first rows, filter types
 * into the search field and waits until exactly the named rows show, and pick taps a shown row.
 * The test then works the dialog that the tap brought up, premiumDialog or alertDialog, through
 * its done and cancel buttons. setUp logs in a fresh member for each test, and what the screen
 * sent shows up in that member's location and top values.
 */
package com.alvolia.android.dating.doodoo.Setting;

import static com.alvolia.android.dating.doodoo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.Store.PremiumActivity;
import com.alvolia.android.dating.doodoo.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import apiserver.Member;

@RunWith(RobolectricTestRunner.class)
public class LocationActivityTest {

    /**
     * The logged-in member, read after the screen closes to see what was sent.
     */
    private Member me;
    private LocationActivity screen;

    @Before
    public void setUp() {
        ApiServer server = TestSupport.server();
        me = server.createMember("g-mover", "Mover", "1", "1990-04-01");
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "id", me.id());
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "token", me.token());
    }

    @Test
    public void aMemberWhoIsNotPremiumIsOfferedTheStoreForPremiumLocations() {
        open();
        filter("united", "United States", "United Kingdom");

        // a premium pick offers the store: later only dismisses, buy opens the store
        pick(0);
        // The store offer is the premiumDialog, carrying the premium_alter_msg text.
        assertTrue(TestSupport.texts(screen.premiumDialog.getWindow().getDecorView()).contains(screen.getString(R.string.premium_alter_msg)));
        screen.premiumDialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(screen.premiumDialog.isShowing());
        // Later only closes the dialog and starts nothing.
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        pick(1);
        screen.premiumDialog.findViewById(R.id.btn_done).performClick();
        assertFalse(screen.premiumDialog.isShowing());
        // Buy closes the dialog and starts the store.
        assertEquals(PremiumActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());

        // the open location asks to confirm; cancel sends nothing, done sends it and closes
        filter("NEAR", "Near me");
        pick(0);
        screen.alertDialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(screen.alertDialog.isShowing());
        pick(0);
        screen.alertDialog.findViewById(R.id.btn_done).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // Done sent the near-me row as "LOCAL" and left top off.
        assertEquals("LOCAL", me.location());
        assertFalse(me.top());
    }

    @Test
    public void aPremiumMemberPicksAPremiumLocation() {
        // Set on the server before the screen opens, so the loaded screen treats the member as
        // premium.
        me.premium(true);
        open();
        filter("japan", "Japan");
        // For a premium member the same kind of pick goes straight to the confirm dialog instead
        // of the store offer.
        pick(0);
        screen.alertDialog.findViewById(R.id.btn_done).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return screen.isFinishing();
            }
        });
        // The stored location is the code "JP", not the shown name.
        assertEquals("JP", me.location());
    }

    private void open() {
        screen = TestSupport.open(new Intent(RuntimeEnvironment.getApplication(), LocationActivity.class));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Ready once the adapter is set and at least one row is laid out.
                return screen.locationAdapter != null && screen.recyclerLocation.getChildCount() > 0;
            }
        });
    }

    /** Types the text into the search field and waits until just these rows show. */
    private void filter(String text, final String... names) {
        screen.searchField.setText(text);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                List<String> shown = new ArrayList<>();
                for (int i = 0; i < screen.recyclerLocation.getChildCount(); i++) {
                    View row = screen.recyclerLocation.getChildAt(i);
                    shown.add(((TextView) row.findViewById(R.id.tvw_country)).getText().toString());
                }
                // Compared as lists, so order counts, and an extra or missing row keeps the wait
                // going.
                return shown.equals(Arrays.asList(names));
            }
        });
    }

    private void pick(int position) {
        // position is a child index of the RecyclerView, so it counts only the rows laid out, from
        // the top.
        screen.recyclerLocation.getChildAt(position).performClick();
    }
}
