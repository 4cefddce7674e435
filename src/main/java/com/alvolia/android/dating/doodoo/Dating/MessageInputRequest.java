/*
 * Builds the POST form for a message-input request. The constructor stores the activity, target
 * seq, input type and content, and Volley calls getParams when it builds the body. getParams reads
 * the user id and token from the activity at that moment and always sends seq_message as an empty
 * string.
 */
package com.alvolia.android.dating.doodoo.Dating;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;

import java.util.HashMap;
import java.util.Map;

// Message input request
public final class MessageInputRequest extends StringRequest {

    final MessageActivity activity;
    final String seq;
    final String inType;
    final String content;

    public MessageInputRequest(final MessageActivity activity, final String url, final Response.Listener listener, final Response.ErrorListener errorListener, String seq, String inType, String content) {
        super(Request.Method.POST, url, listener, errorListener);
        this.activity = activity;
        this.seq = seq;
        this.inType = inType;
        this.content = content;
    }

    @Override
    protected final Map<String, String> getParams() {

        Map<String, String> params = new HashMap<String, String>();
        // Read from the activity when the body is built, so they carry whatever onCreate loaded
        // from preferences.
        params.put("id", activity.userId);
        params.put("token", activity.token);
        params.put("seq", seq);
        params.put("in_type", inType);
        params.put("seq_message", "");
        params.put("content", content);
        params.put("language", CommonUtils.getLanguage(activity.getBaseContext()));

        return params;

    }

}
