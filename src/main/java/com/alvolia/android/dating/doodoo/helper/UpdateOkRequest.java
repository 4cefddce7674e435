/*
 * Builds a Volley string request whose form parameters pair the signed-in user's id and token,
 * read from PremiumActivity, with the renewal flag and purchase token given to the constructor;
 * its reply goes to the listener passed in, such as UpdateOkListener.
 */
package com.alvolia.android.dating.doodoo.helper;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Store.PremiumActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a subscription's auto-renewing state ("1" or "0") with its purchase token.
 */
public final class UpdateOkRequest extends StringRequest {

    public UpdateOkRequest(PremiumActivity activity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String autoRenewing, String purchaseToken) {
        super(method, url, listener, errorListener);
        this.activity = activity;
        this.autoRenewing = autoRenewing;
        this.purchaseToken = purchaseToken;
    }

    @Override
    protected final Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("id", this.activity.userId);
        params.put("token", this.activity.token);
        params.put("auto_renewing", this.autoRenewing);
        params.put("purchase_token", this.purchaseToken);
        params.put("language", CommonUtils.getLanguage(this.activity.getBaseContext()));
        return params;
    }

    final PremiumActivity activity;

    final String autoRenewing;

    final String purchaseToken;
}
