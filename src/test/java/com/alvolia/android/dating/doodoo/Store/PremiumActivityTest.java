package com.alvolia.android.dating.doodoo.Store;

import static com.alvolia.android.dating.doodoo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.Setting.ProfileInfoActivity;
import com.alvolia.android.dating.doodoo.TestSupport;
import com.android.billingclient.api.BillingStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.Callable;

import apiserver.ApiServer;
import apiserver.Member;

@RunWith(RobolectricTestRunner.class)
public class PremiumActivityTest {

    private ApiServer server;
    private Member me;

    @Before
    public void setUp() {
        BillingStandIn.reset();
        server = TestSupport.server();
        me = server.createMember("g-buyer", "Buyer", "1", "1990-04-01");
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "id", me.id());
        PreferenceUtils.putString(RuntimeEnvironment.getApplication(), "token", me.token());
    }

    @Test
    public void buyingTakesACompletedBillingPurchaseThenTheServerMakesThePremium() {
        // querySkuDetailsAsync picks its answer at the moment it is called, so a product added
        // after the store has opened never reaches that query.
        BillingStandIn.addProduct("buy_subscript_1m", "$9.99");
        BillingStandIn.addProduct("buy_subscript_1m_only", "$7.99");

        ProfileInfoActivity profile = Robolectric.buildActivity(ProfileInfoActivity.class).setup().get();
        profile.findViewById(R.id.lin_premium).performClick();
        // follow waits for the intent that the click started, builds that activity and returns it,
        // typed here as PremiumActivity.
        final PremiumActivity store = TestSupport.follow();
        // The price text comes from the asynchronous product query, so it is awaited; "$9.99" is
        // the price given to buy_subscript_1m above.
        waitForText(store, R.id.tvw_price, "$9.99 per month");
        assertEquals("Unlimited likes", text(store, R.id.tvw_title1));
        assertEquals("The subscription renews every month until you cancel it in Google Play.", text(store, R.id.tvw_content8));

        // unpaid: billing ends the flow cancelled, nothing is bought and the screen says so
        store.buyView.performClick();
        // After reset, completeNext is false, so the flow ends USER_CANCELED and the error toast
        // is posted to the main looper.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return store.getString(R.string.msg_store_buy_error).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertTrue(server.purchases().isEmpty());
        assertFalse(me.premium());

        // the test completes the next purchase: a second press buys, the order reaches the server
        BillingStandIn.completeNextPurchase(true);
        store.buyView.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogTexts().contains("Thank you! Your premium membership is now active.");
            }
        });
        assertTrue(me.premium());
        assertEquals(1, server.purchases().size());
        assertEquals("buy_subscript_1m", server.purchases().get(0).productId);
        assertEquals("1", me.autoRenewing());

        // after a purchase, back first warns and a second press leaves
        store.onBackPressed();
        assertEquals(store.getString(R.string.msg_backbutton_app_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(store.isFinishing());
        store.onBackPressed();
        assertTrue(store.isFinishing());

        // renewal turned off in billing: the reopened store reports it, in the returning member's wording
        BillingStandIn.setAutoRenewing("buy_subscript_1m", false);
        final PremiumActivity again = open();
        // "$7.99" is the price of buy_subscript_1m_only, the second product added above.
        waitForText(again, R.id.tvw_price, "Start premium for $7.99 per month");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "0".equals(me.autoRenewing());
            }
        });
        // The renewal change reached the server without adding a purchase, so the count stays at
        // one.
        assertEquals(1, server.purchases().size());
        again.closeButton.performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void aPremiumMemberIsRefusedByTheServerBeforeBilling() {
        me.premium(true);
        BillingStandIn.addProduct("buy_subscript_1m", "$9.99");
        // Billing is set to complete, so an empty purchase list below proves the server refused
        // before any billing flow ran.
        BillingStandIn.completeNextPurchase(true);
        final PremiumActivity store = open();
        waitForText(store, R.id.tvw_price, "$9.99 per month");

        store.buyView.performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return dialogTexts().contains("Your premium membership is already active.");
            }
        });
        assertTrue(server.purchases().isEmpty());
        assertFalse(store.purchasing);
    }

    private static PremiumActivity open() {
        return TestSupport.open(new Intent(RuntimeEnvironment.getApplication(), PremiumActivity.class));
    }

    /**
     * The view must be a TextView, or the cast throws ClassCastException.
     */
    private static String text(PremiumActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Needs an exact match; a text that never matches ends in waitFor's AssertionError after 10 s.
     */
    private static void waitForText(final PremiumActivity activity, final int id, final String expected) {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return expected.equals(text(activity, id));
            }
        });
    }

    private static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // With no dialog showing, a bare View stands in; it is neither a TextView nor a ViewGroup,
        // so the list is empty and a contains() check keeps waiting.
        return TestSupport.texts(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : new android.view.View(RuntimeEnvironment.getApplication()));
    }
}
