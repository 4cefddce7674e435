/*
 * Runs the subscription store in a fixed order. onCreate reads the saved id and token and queues
 * the info request; that request's listener fills the texts, sets productId and creates the
 * BillingManager. The BillingManager.Listener callbacks here then fill skuDetails and the price. A
 * buy tap sets purchasing and queues the buy-ready request, whose listener calls startPurchase to
 * launch billing. onPurchase and onUpdate report back to the server, and failures clear purchasing
 * through onError or the error listeners. The purchasing and exitConfirm flags are public because
 * the helper listeners read and write them.
 */
package com.alvolia.android.dating.doodoo.Store;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;
import com.alvolia.android.dating.doodoo.Common.BillingManager;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.helper.BuyOkListener;
import com.alvolia.android.dating.doodoo.helper.BuyOkRequest;
import com.alvolia.android.dating.doodoo.helper.BuyReadyListener;
import com.alvolia.android.dating.doodoo.helper.BuyReadyRequest;
import com.alvolia.android.dating.doodoo.helper.DialogClickListener;
import com.alvolia.android.dating.doodoo.helper.RequestErrorListener;
import com.alvolia.android.dating.doodoo.helper.SubscriptionInfoListener;
import com.alvolia.android.dating.doodoo.helper.SubscriptionInfoRequest;
import com.alvolia.android.dating.doodoo.helper.UpdateErrorListener;
import com.alvolia.android.dating.doodoo.helper.UpdateOkListener;
import com.alvolia.android.dating.doodoo.helper.UpdateOkRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Store screen for the subscription: it loads the offer from the server, prepares and launches the
 * billing purchase, and reports purchases and renewal changes back to the server.
 */
public class PremiumActivity extends BaseActivity
        implements View.OnClickListener, BillingManager.Listener {

    /**
     * Static reference set in onCreate to the current store activity; each new onCreate replaces
     * it.
     */
    public static Context instance;

    /**
     * Set only by onPurchase; onBackPressed is the only place that clears it.
     */
    public Boolean exitConfirm = false;
    /**
     * Null until SubscriptionInfoListener gets a successful info reply and creates it;
     * refreshProducts and startPurchase use it, so both depend on that reply.
     */
    public BillingManager billing;
    /**
     * Set on a buy tap. It is cleared by onError, by RequestErrorListener, and by BuyReadyListener
     * when the server refuses or its reply cannot be parsed. onPurchase leaves it set.
     */
    public Boolean purchasing = false;

    /**
     * Read by the store requests' getParams as the id and token form fields.
     */
    public String userId;
    public String token;

    /**
     * Set from the info reply's product_id, or by itemSelect from a row tag; queried by
     * refreshProducts and sent by BuyReadyRequest.
     */
    public String productId;
    /**
     * Holds the first entry of the latest onSkuDetails list; null until one arrives.
     */
    public SkuDetails skuDetails;
    public String purchaseInfo;

    public TextView buyView;
    public TextView priceView;
    public TextView premiumView;
    public TextView explanationView;

    /**
     * Filled one-to-one from the info reply's title1 to title8 and content1 to content8 keys.
     */
    public TextView title1View;
    public TextView title2View;
    public TextView title3View;
    public TextView title4View;
    public TextView title5View;
    public TextView title6View;
    public TextView title7View;
    public TextView title8View;

    public TextView content1View;
    public TextView content2View;
    public TextView content3View;
    public TextView content4View;
    public TextView content5View;
    public TextView content6View;
    public TextView content7View;
    public TextView content8View;

    public Button closeButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_subscription);
        instance = this;

        // Both values default to an empty string when nothing is stored.
        userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        token = PreferenceUtils.getString(getBaseContext(), "token", "");

        buyView = (TextView) findViewById(R.id.tvw_buy);
        priceView = (TextView) findViewById(R.id.tvw_price);
        premiumView = (TextView) findViewById(R.id.tvw_premium);
        explanationView = (TextView) findViewById(R.id.tvw_explanation);

        title1View = (TextView) findViewById(R.id.tvw_title1);
        title2View = (TextView) findViewById(R.id.tvw_title2);
        title3View = (TextView) findViewById(R.id.tvw_title3);
        title4View = (TextView) findViewById(R.id.tvw_title4);
        title5View = (TextView) findViewById(R.id.tvw_title5);
        title6View = (TextView) findViewById(R.id.tvw_title6);
        title7View = (TextView) findViewById(R.id.tvw_title7);
        title8View = (TextView) findViewById(R.id.tvw_title8);

        content1View = (TextView) findViewById(R.id.tvw_content1);
        content2View = (TextView) findViewById(R.id.tvw_content2);
        content3View = (TextView) findViewById(R.id.tvw_content3);
        content4View = (TextView) findViewById(R.id.tvw_content4);
        content5View = (TextView) findViewById(R.id.tvw_content5);
        content6View = (TextView) findViewById(R.id.tvw_content6);
        content7View = (TextView) findViewById(R.id.tvw_content7);
        content8View = (TextView) findViewById(R.id.tvw_content8);

        closeButton = (Button) findViewById(R.id.btn_close);

        // Both views route to onClick, which tells them apart by view id.
        buyView.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        // The info request is queued only after every view is bound, because its listener writes
        // straight into these fields.
        String url = CommonUtils.buildApiUrl(getBaseContext(), "/store/subscription_info.php");

        // method 1 = POST
        SubscriptionInfoRequest request = new SubscriptionInfoRequest(this, 1, url,
                new SubscriptionInfoListener(this), new RequestErrorListener(this));

        StartApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onBackPressed() {
        // After a purchase is reported, the first back press only shows the exit message and
        // clears the flag, so leaving takes a second press.
        if (exitConfirm) {
            Toast.makeText(this, R.string.msg_backbutton_app_exit, Toast.LENGTH_SHORT).show();
            exitConfirm = false;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                finish();
                break;

            case R.id.tvw_buy: {
                // Taps are ignored while a purchase flow is running, so only one buy-ready request
                // is queued per flow.
                if (purchasing) return;
                purchasing = true;

                String url = CommonUtils.buildApiUrl(getBaseContext(), "/store/subscription_buy_ready.php");

                // The request reads productId at send time; its listener calls startPurchase when
                // the server answers with code 0.
                BuyReadyRequest request = new BuyReadyRequest(this, 1, url,
                        new BuyReadyListener(this), new RequestErrorListener(this));

                StartApplication.getInstance().addToRequestQueue(request);
            }
            break;
        }
    }

    @Override
    public void refreshProducts() {
        // Details are queried for productId under the "subs" type, while existing purchases are
        // checked for both subscription ids.
        ArrayList<String> IDs = new ArrayList<>(Arrays.asList(productId));
        // querySkuDetails receives a one-element list, which is why onSkuDetails reads index 0.
        billing.querySkuDetails(IDs, "subs");
        billing.queryPurchase("buy_subscript_1m");
        billing.queryPurchase("buy_subscript_1m_only");
    }

    /**
     * Called by PremiumAdapter's rows: the row's lin_premium tag becomes the chosen productId,
     * and its details are asked for again.
     */
    public void itemSelect(View row) {
        // The tag is cast to String, so each row's lin_premium view needs a String tag; any other
        // type throws ClassCastException.
        productId = (String) row.findViewById(R.id.lin_premium).getTag();
        refreshProducts();
    }

    @Override
    public void onSkuDetails(List<SkuDetails> detailsList) {
        if (detailsList != null) {
            // Only the first entry is used, matching the single productId queried in
            // refreshProducts; a null list leaves the price text unchanged.
            this.skuDetails = detailsList.get(0);

            int price_format;

            // Member type 1 gets the plain price text; every other type gets the register variant.
            if (CommonUtils.getMemberType(getBaseContext()) == 1) {
                price_format = R.string.premium_price_content;
            } else {
                price_format = R.string.premium_price_content_register;
            }

            // Plain text replacement, not format(), so only the literal "%s" is swapped for the
            // store price string.
            String price_text = getResources().getString(price_format).replace("%s", skuDetails.getPrice());
            // For example, a template of "Only %s a month" and a store price of "$4.99" shows
            // "Only $4.99 a month"; every "%s" in the template is replaced.
            priceView.setText(price_text);
        }
    }

    @Override
    public void onPurchase(Purchase purchase) {
        // Arms the back-press message so the user does not leave before the server confirms the
        // order.
        exitConfirm = true;

        // Both values go to BuyOkRequest unchanged and are sent as order_id and purchase_data.
        String order_id = purchase.getOrderId();
        String data = purchase.getOriginalJson();

        String url = CommonUtils.buildApiUrl(getBaseContext(), "/store/subscription_buy_ok.php");

        BuyOkRequest json_request = new BuyOkRequest(this, 1, url,
                new BuyOkListener(this), new RequestErrorListener(this),
                order_id, data);

        StartApplication.getInstance().addToRequestQueue(json_request);
    }

    @Override
    public void onUpdate(String token, Boolean autorenewing) {
        // The server receives the renewal flag as "1" or "0".
        String auto_renewing = autorenewing.booleanValue() ? "1" : "0";

        String url = CommonUtils.buildApiUrl(getBaseContext(), "/store/subscription_update_ok.php");

        // The token parameter shadows the token field. The value given to this callback is what
        // reaches UpdateOkRequest, not the saved user token.
        UpdateOkRequest request = new UpdateOkRequest(this, 1, url,
                new UpdateOkListener(this), new UpdateErrorListener(this),
                auto_renewing, token);

        StartApplication.getInstance().addToRequestQueue(request);
    }

    /**
     * Exposes the instance's dialog listener to code that only holds the activity.
     */
    public static DialogInterface.OnClickListener getDialogListener(PremiumActivity activity) {
        return activity.dialogListener;
    }

    /**
     * Of the three arguments only message is used; status and e are not read.
     */
    @Override
    public void onError(int status, Throwable e, String message) {
        // A cancelled or failed billing flow ends the purchase flow, so the buy button works again.
        purchasing = false;
        // An empty message falls back to the generic purchase error text.
        Toast.makeText(this, message.equals("")?
                getResources().getString(R.string.msg_store_buy_error):message, Toast.LENGTH_LONG).show();
    }

    /**
     * Called by BuyReadyListener on return code 0, so it runs only after a buy tap has passed the
     * purchasing check in onClick.
     */
    public void startPurchase() {
        // skuDetails stays null until onSkuDetails delivers a result, so a purchase cannot start
        // without product details.
        if (skuDetails == null) {
            Toast.makeText(this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
            return;
        }

        // The activity is passed as the host for the billing flow, together with the stored
        // SkuDetails.
        billing.launchPurchase(PremiumActivity.this, skuDetails);
    }

    /**
     * Built when the activity is constructed, so it exists before onCreate runs.
     */
    public DialogInterface.OnClickListener dialogListener = new DialogClickListener(this);

    /**
     * Only defers to the base class; billing, instance and queued requests are left as they are.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
