/*
 * Posts the member's gender and birthday, with the user's id, token and language, as form
 * parameters.
 */
package com.alvolia.android.dating.doodoo.Member;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the gender and birthday of an InfoRetryActivity, both read from the activity when
 * getParams runs.
 */
final class InfoRetryRequest extends StringRequest {

    InfoRetryRequest(InfoRetryActivity infoRetryActivity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.activity = infoRetryActivity;
    }

    @Override
    protected final Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("id", this.activity.userId);
        params.put("token", this.activity.token);
        // "2" for female, "1" for male, as at sign-up.
        params.put("sex", this.activity.femaleRadio.isChecked() ? "2" : "1");
        // Sent as it was last stored, for example by BirthdayDateSetListener, even when it is
        // empty.
        params.put("birthday", this.activity.birthdayText);
        params.put("language", CommonUtils.getLanguage(this.activity.getBaseContext()));
        return params;
    }

    final InfoRetryActivity activity;
}
