/*
 * Builds the POST body for sending a message about a profile, from either MatchingActivity or
 * ProfileActivity. The activity the constructor received supplies the user id, token and language,
 * while seq, in_type and content come from the caller. Volley calls getParams when it builds the
 * request body, so the activity fields are read then, not at construction.
 */
package com.alvolia.android.dating.doodoo.Dating;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;

import java.util.HashMap;
import java.util.Map;

public final class SendMessageRequest extends StringRequest {

    public SendMessageRequest(MatchingActivity matchingActivity, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String seq, String inType, String content) {
        super(Request.Method.POST, url, listener, errorListener);
        this.activity = matchingActivity;
        this.profileActivity = null;
        this.seq = seq;
        this.inType = inType;
        this.content = content;
    }

    /**
     * After either constructor, exactly one of activity and profileActivity is non-null, and
     * getParams uses that to pick the source of id and token.
     */
    public SendMessageRequest(ProfileActivity activity, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String seq, String in_type, String content) {
        super(Request.Method.POST, url, listener, errorListener);
        this.activity = null;
        this.profileActivity = activity;
        this.seq = seq;
        this.inType = in_type;
        this.content = content;
    }

    @Override
    protected final Map<String, String> getParams() {
        if (this.profileActivity != null) {
            return profileParams(this.profileActivity);
        }
        Map<String, String> params = new HashMap<>();
        params.put("id", this.activity.userId);
        params.put("token", this.activity.token);
        params.put("seq", this.seq);
        params.put("in_type", this.inType);
        // seq_message is always sent empty, and both branches send the same seven keys.
        params.put("seq_message", "");
        params.put("content", this.content);
        params.put("language", CommonUtils.getLanguage(this.activity.getBaseContext()));
        return params;
    }

    private Map<String, String> profileParams(ProfileActivity activity) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", activity.userId);
        params.put("token", activity.token);
        params.put("seq", seq);
        params.put("in_type", inType);
        params.put("seq_message", "");
        params.put("content", content);
        params.put("language", CommonUtils.getLanguage(activity.getBaseContext()));

        return params;
    }

    final MatchingActivity activity;

    final ProfileActivity profileActivity;

    final String seq;

    final String inType;

    final String content;
}
