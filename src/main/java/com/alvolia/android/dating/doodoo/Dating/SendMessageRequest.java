package com.alvolia.android.dating.doodoo.Dating;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Message request tied to a MatchingActivity. id and token are read from the activity when
 * getParams runs, while seq, inType and content are fixed at construction.
 */
public final class SendMessageRequest extends StringRequest {

    public SendMessageRequest(MatchingActivity matchingActivity, String url, Response.Listener<String> listener, Response.ErrorListener errorListener, String seq, String inType, String content) {
        super(url, listener, errorListener);
        this.activity = matchingActivity;
        this.seq = seq;
        this.inType = inType;
        this.content = content;
    }

    @Override
    protected final Map<String, String> getParams() {
        this.activity.getIntent();
        Map<String, String> params = new HashMap<>();
        params.put("id", this.activity.userId);
        params.put("token", this.activity.token);
        params.put("seq", this.seq);
        params.put("in_type", this.inType);
        // Always an empty string from this class.
        params.put("seq_message", "");
        params.put("content", this.content);
        params.put("language", CommonUtils.getLanguage(this.activity.getBaseContext()));
        return params;
    }

    final MatchingActivity activity;

    final String seq;

    final String inType;

    final String content;
}
