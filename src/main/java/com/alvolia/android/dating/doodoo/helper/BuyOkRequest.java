/*
 * StringRequest whose body carries the user id and token from PremiumActivity, the order id and
 * purchase JSON, and the current language. Id and token are read from the activity at send time.
 * The order id and purchase data are fixed when PremiumActivity.onPurchase constructs the request.
 */
package com.alvolia.android.dating.doodoo.helper;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Store.PremiumActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a purchase billing found or completed, with its order id and purchase data (the
 * purchase JSON).
 */
public final class BuyOkRequest extends StringRequest {

    public BuyOkRequest(PremiumActivity activity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String orderId, String purchaseData) {
        super(method, url, listener, errorListener);
        this.activity = activity;
        this.orderId = orderId;
        this.purchaseData = purchaseData;
    }

    @Override
    protected final Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("id", this.activity.userId);
        params.put("token", this.activity.token);
        params.put("order_id", this.orderId);
        params.put("purchase_data", this.purchaseData);
        params.put("language", CommonUtils.getLanguage(this.activity.getBaseContext()));
        return params;
    }

    /**
     * Kept to read userId, token and the base context when the body is built.
     */
    final PremiumActivity activity;

    final String orderId;

    final String purchaseData;
}
