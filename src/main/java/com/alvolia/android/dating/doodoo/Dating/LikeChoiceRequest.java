/*
 * Posts one like choice as form parameters. The user's id and token, the target member and the
 * language are read from the activity each time Volley builds the body.
 */
package com.alvolia.android.dating.doodoo.Dating;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends one like choice. The member it is about is the activity's targetUserId when getParams
 * runs; likeChoice is fixed at construction.
 */
final class LikeChoiceRequest extends StringRequest {

    LikeChoiceRequest(LikeActivity likeActivity, int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String likeChoice) {
        super(method, url, listener, errorListener);
        this.activity = likeActivity;
        this.likeChoice = likeChoice;
    }

    @Override
    protected final Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("id", this.activity.userId);
        params.put("token", this.activity.token);
        // Read only when getParams runs, so a change to targetUserId before then changes the
        // member that is sent.
        params.put("like_user_id", this.activity.targetUserId);
        // The value given at construction, sent unchanged.
        params.put("like_choice", this.likeChoice);
        params.put("language", CommonUtils.getLanguage(this.activity.getBaseContext()));
        return params;
    }

    final LikeActivity activity;

    final String likeChoice;
}
