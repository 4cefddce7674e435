package com.alvolia.android.dating.doodoo.Dating;

import com.a.b.a.o;
import com.a.b.p;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Message request tied to a ProfileActivity. It takes id and token from that activity, so the
 * activity must have finished onCreate first.
 */
public final class SendMessageRequest extends o {

    public SendMessageRequest(ProfileActivity activity, String url, p.b listener, p.a errorListener, String seq, String in_type, String content) {
        super(url, listener, errorListener);
        this.activity = activity;
        this.seq = seq;
        this.in_type = in_type;
        this.content = content;
    }

    @Override
    protected Map<String, String> f() {
        activity.getIntent();
        Map<String, String> params = new HashMap<String, String>();
        params.put("id", activity.userId);
        params.put("token", activity.token);
        params.put("seq", seq);
        params.put("in_type", in_type);
        // seq_message is always sent empty from this request.
        params.put("seq_message", "");
        params.put("content", content);
        params.put("language", CommonUtils.getLanguage(activity.getBaseContext()));

        return params;
    }


    final ProfileActivity activity;
    final String seq;
    final String in_type;
    final String content;
}
