/*
 * Handles a network failure of the withdraw request. It first clears the activity's withdrawing
 * flag so the button works again. It then shows a connection-failure dialog, falling back to a
 * toast if creating or showing the dialog throws.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.R;

final class WithdrawErrorListener implements Response.ErrorListener {
    final WithdrawActivity activity;

    WithdrawErrorListener(WithdrawActivity activity){
        this.activity = activity;
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        // The flag is cleared before the dialog, so a failing dialog cannot leave the button
        // blocked.
        activity.withdrawing = false;
        try{
            // Dialog 생성 후 보기
            CommonUtils.createMessageDialog(activity,
                    activity.getResources().getString(R.string.msg_service_connect_fail)
                    , activity.getResources().getString(R.string.common_done),
                    null).show();
        } catch (Exception ex) {
            Toast.makeText(activity, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
        }
    }
}
