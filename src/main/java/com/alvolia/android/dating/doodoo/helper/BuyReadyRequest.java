/*
 * StringRequest built by PremiumActivity.onClick for a buy tap, posting id, token, product_id and
 * language. All three activity values are read when Volley calls getParams. A productId changed by
 * itemSelect before sending is therefore the one sent.
 */
package com.alvolia.android.dating.doodoo.helper;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Store.PremiumActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server whether the chosen product may be bought. productId is read from the activity
 * when getParams runs.
 */
public final class BuyReadyRequest extends StringRequest {

    public BuyReadyRequest(PremiumActivity activity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.activity = activity;
    }

    @Override
    protected final Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("id", this.activity.userId);
        params.put("token", this.activity.token);
        // productId is null until the info reply or itemSelect sets it.
        params.put("product_id", this.activity.productId);
        params.put("language", CommonUtils.getLanguage(this.activity.getBaseContext()));
        return params;
    }

    final PremiumActivity activity;
}
