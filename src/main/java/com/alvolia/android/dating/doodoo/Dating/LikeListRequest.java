/*
 * Builds the form body of the like list request: the user's id and token and the device language,
 * nothing else.
 */
package com.alvolia.android.dating.doodoo.Dating;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Like list request of a LikeActivity. id and token are read from the activity when getParams
 * runs.
 */
final class LikeListRequest extends StringRequest {

    LikeListRequest(LikeActivity likeActivity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        this.activity = likeActivity;
    }

    @Override
    protected final Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("id", this.activity.userId);
        params.put("token", this.activity.token);
        // The language is taken from the activity's base context each time the body is built.
        params.put("language", CommonUtils.getLanguage(this.activity.getBaseContext()));
        return params;
    }

    final LikeActivity activity;
}
