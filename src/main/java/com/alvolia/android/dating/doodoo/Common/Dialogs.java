/*
 * Builds the app's custom dialogs, each a full-screen translucent window with the background
 * dimmed behind it. MessageDialog fills a title, message and two buttons from its constructor
 * arguments, hiding the title or cancel button when given null. MessageMenuDialog passes its two
 * menu choices to the current MessageActivity as action codes. IncorrectDialog collects a report
 * type and an optional reason, then, depending on which screen opened it, builds that screen's
 * Volley request to the incorrect_ok endpoint and queues it through the application singleton,
 * leaving the reply to that screen's listener.
 */
package com.alvolia.android.dating.doodoo.Common;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.alvolia.android.dating.doodoo.Dating.IncorrectDialogResponse;
import com.alvolia.android.dating.doodoo.Dating.IncorrectReportListener;
import com.alvolia.android.dating.doodoo.Dating.IncorrectResponseListener;
import com.alvolia.android.dating.doodoo.Dating.MatchingActivity;
import com.alvolia.android.dating.doodoo.Dating.MessageActivity;
import com.alvolia.android.dating.doodoo.Dating.MessageInputRequest;
import com.alvolia.android.dating.doodoo.Dating.ProfileActivity;
import com.alvolia.android.dating.doodoo.Dating.SendMessageRequest;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

public final class Dialogs {

    // General Message Dialog
    public static final class MessageDialog extends Dialog {

        /**
         * Attached to the buttons as given; nothing here dismisses the dialog, so a listener that
         * should close it has to call dismiss.
         */
        private View.OnClickListener confirmListener;
        private View.OnClickListener cancelListener;

        private String title;
        private String message;
        private String confirmText;
        private String cancelText;
        private Context context;

        public MessageDialog(Context context, String title, String message, String confirmText, String cancelText,
                             View.OnClickListener confirmListener, View.OnClickListener cancelListener){

            // The translucent, title-less theme lets layout_dialog_message supply all visible
            // chrome; the dimming is added in onCreate.
            super(context, android.R.style.Theme_Translucent_NoTitleBar);

            this.context = context;
            this.confirmListener = confirmListener;
            this.cancelListener = cancelListener;

            this.title = title;
            this.message = message;
            this.confirmText = confirmText;
            this.cancelText = cancelText;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();

            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // dimAmount runs from 0 (no dim) to 1 (black), so 0.7 darkens the screen behind the
            // dialog strongly; the other two dialogs repeat this setup.
            params.dimAmount = 0.7f;

            this.getWindow().setAttributes(params);
            // Content must be set before the findViewById calls below, which would otherwise
            // return null.
            this.setContentView(R.layout.layout_dialog_message);

            // get views
            TextView lbl_title = (TextView) findViewById(R.id.tvw_title);
            TextView lbl_message = (TextView) findViewById(R.id.tvw_message);
            Button btn_confirm = (Button) findViewById(R.id.btn_done);
            Button btn_cancel = (Button) findViewById(R.id.btn_cancel);

            btn_confirm.setOnClickListener(confirmListener);
            btn_cancel.setOnClickListener(cancelListener);

            lbl_title.setText(title);
            lbl_message.setText(message);
            btn_confirm.setText(confirmText);
            btn_cancel.setText(cancelText);

            // Only null hides the title or cancel button; an empty string leaves a blank title or
            // an empty button visible. A null confirmListener leaves the confirm button doing
            // nothing.
            if (title == null)
                lbl_title.setVisibility(View.GONE);

            if (cancelText == null)
                btn_cancel.setVisibility(View.GONE);
        }
    }

    // Message Menu Dialog
    public static final class MessageMenuDialog extends Dialog {

        private Context context;

        public MessageMenuDialog(Context context){

            super(context, android.R.style.Theme_Translucent_NoTitleBar);

            this.context = context;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();

            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.7f;

            this.getWindow().setAttributes(params);
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            this.setContentView(R.layout.layout_dialog_message_menu);


            // get views
            LinearLayout menu_incorrect = (LinearLayout) findViewById(R.id.lin_incorrect);
            LinearLayout menu_finish = (LinearLayout) findViewById(R.id.lin_finish);

            // event listener
            menu_incorrect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Forwards the choice as code "1" to the current MessageActivity through its
                    // static instance; this listener does not close the dialog.
                    MessageActivity activity = (MessageActivity) MessageActivity.instance;
                    activity.handleAction("1");
                }
            });

            menu_finish.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Same path with code "2" for the lin_finish row.
                    MessageActivity activity = (MessageActivity) MessageActivity.instance;
                    activity.handleAction("2");
                }
            });
        }
    };


    // Incorrect Dialog
    public static final class IncorrectDialog extends Dialog {

        private Context context;
        /**
         * Picks the screen that sends the report: 1 MessageActivity, 2 MatchingActivity, 3
         * ProfileActivity; any other value sends nothing once a type is chosen.
         */
        private int incorrectType;
        /**
         * Sent unchanged with the report as its target.
         */
        private String targetSeq;

        public IncorrectDialog(Context context, int incorrectType, String targetSeq) {

            super(context, android.R.style.Theme_Translucent_NoTitleBar);

            this.context = context;
            this.incorrectType = incorrectType;
            this.targetSeq = targetSeq;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();

            params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            params.dimAmount = 0.7f;

            this.getWindow().setAttributes(params);
            // Pans instead of resizing when the keyboard opens for the reason field.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            this.setContentView(R.layout.layout_dialog_incorrect);


            // get views
            final EditText edt_reason = (EditText) findViewById(R.id.edt_incorrect);

            final RadioButton rdo_type1 = (RadioButton) findViewById(R.id.rdo_incorrect_type1);
            final RadioButton rdo_type2 = (RadioButton) findViewById(R.id.rdo_incorrect_type2);
            final RadioButton rdo_type3 = (RadioButton) findViewById(R.id.rdo_incorrect_type3);
            final RadioButton rdo_type4 = (RadioButton) findViewById(R.id.rdo_incorrect_type4);

            TextView btn_done = (TextView) findViewById(R.id.tvw_done);

            // event listener
            btn_done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Each later check overwrites the earlier one, so if several buttons were
                    // checked the highest number would win; none checked leaves the empty string.
                    String selectedType = "";

                    if (rdo_type1.isChecked())
                        selectedType = "1";

                    if (rdo_type2.isChecked())
                        selectedType = "2";

                    if (rdo_type3.isChecked())
                        selectedType = "3";

                    if (rdo_type4.isChecked())
                        selectedType = "4";


                    // No type: a toast asks for one and nothing is sent. The reason is optional
                    // and may be empty.
                    if (selectedType.equals("")) {
                        Toast.makeText(context, R.string.msg_incorrect_not_select, Toast.LENGTH_LONG).show();
                    } else {

                        // All three branches post target, type and reason to the same
                        // incorrect_ok.php path and differ only in the request class and in the
                        // response and error listeners from that screen; the dialog is not
                        // dismissed here.
                        if (incorrectType == 1) {

                            MessageActivity activity = (MessageActivity) MessageActivity.instance;
                            String reason = edt_reason.getText().toString();
                            // Built from the activity's base context so the host follows the
                            // stored server_type.
                            MessageInputRequest request = new MessageInputRequest(activity,
                                    CommonUtils.buildApiUrl(activity.getBaseContext(), "/dating/incorrect_ok.php"),
                                    new IncorrectDialogResponse(activity), activity.createErrorListener(),
                                    targetSeq, selectedType, reason);
                            // Queued on the application's shared Volley queue; the outcome arrives
                            // later on IncorrectDialogResponse, not in this method.
                            StartApplication.getInstance().addToRequestQueue(request);

                        } else if (incorrectType == 2) {

                            MatchingActivity activity = (MatchingActivity) MatchingActivity.instance;
                            String reason = edt_reason.getText().toString();
                            // Same flow for the matching screen, with its response handled by
                            // IncorrectResponseListener and errors by MatchingActivity's
                            // errorListener.
                            SendMessageRequest request = new SendMessageRequest(activity,
                                    CommonUtils.buildApiUrl(activity.getBaseContext(), "/dating/incorrect_ok.php"),
                                    new IncorrectResponseListener(activity), activity.errorListener(),
                                    targetSeq, selectedType, reason);
                            StartApplication.getInstance().addToRequestQueue(request);

                        } else if (incorrectType == 3) {

                            ProfileActivity activity = (ProfileActivity) ProfileActivity.instance;
                            String reason = edt_reason.getText().toString();
                            // Same flow for the profile screen, with its response handled by
                            // IncorrectReportListener.
                            SendMessageRequest request = new SendMessageRequest(activity,
                                    CommonUtils.buildApiUrl(activity.getBaseContext(), "/dating/incorrect_ok.php"),
                                    new IncorrectReportListener(activity), activity.createErrorListener(),
                                    targetSeq, selectedType, reason);
                            StartApplication.getInstance().addToRequestQueue(request);
                        }
                    }
                }
            });
        }
    };
}
