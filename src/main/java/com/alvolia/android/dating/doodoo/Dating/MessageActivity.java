/*
 * Shows one conversation as a scrolling list and keeps it in step with the server. onCreate reads
 * the id and token and finds the views. It asks for the first page through loadMessages, then
 * wires the click, scroll and local-broadcast listeners. Each list reply builds the adapter on the
 * first answer and afterwards prepends older pages or appends newer ones. firstSeq and lastSeq
 * mark the top and bottom rows and are the cursors for the next request, while isLoading,
 * pendingScroll and atBottom decide when to page back and when to jump to the end. A successful
 * send and the reload broadcast both ask for messages after lastSeq.
 */
package com.alvolia.android.dating.doodoo.Dating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.Adapters;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.Dialogs;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.Common.Volley.ImageBasic;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the latest created instance. It is set in onCreate and cleared when that instance is
     * destroyed.
     */
    public static Context instance;
    RecyclerView messageList;
    LinearLayout profileLayout;
    ImageBasic photoView;
    ImageView menuButton;
    TextView nicknameView;
    TextView sendButton;
    EditText messageInput;
    /**
     * Assigned by handleAction for action "1"; IncorrectDialogResponse dismisses this same field,
     * so it must be assigned before that reply arrives.
     */
    Dialogs.IncorrectDialog progressDialog;
    /**
     * Assigned by handleAction for action "2"; both finish listeners dismiss it, so they rely on
     * it having been created first.
     */
    Dialogs.MessageDialog confirmDialog;
    /**
     * Created anew on each menu tap; handleAction("1") dismisses it, so that action expects the
     * menu to have been opened.
     */
    private Dialogs.MessageMenuDialog menuDialog;

    /**
     * Read from preferences in onCreate with "" as default and sent as id and token by every
     * request here and by MessageInputRequest.
     */
    String userId;
    String token;
    /**
     * Rows as shown, top to bottom: older pages go in at index 0 and newer pages at the end.
     */
    ArrayList<Adapters.MessageItem> messages;
    Adapters.MessageAdapter messageAdapter;
    /**
     * seq of the top row, sent as seq_message when an older page is requested; null until the
     * first reply, in which case "" is sent.
     */
    String firstSeq;
    /**
     * seq of the bottom row, the cursor for newer pages and for the stale-reply check in
     * loadMessages.
     */
    String lastSeq;
    /**
     * True while an older page is in flight; set only by the scroll listener, cleared by its reply
     * or by the error listener, so at most one older request is outstanding.
     */
    Boolean isLoading = false;
    /**
     * Set after a successful send so the next list reply scrolls to the end even if the user was
     * not at the bottom.
     */
    boolean pendingScroll = false;
    /**
     * Updated on each scroll; a newer page follows the end only while this is true, so reading
     * older rows is not interrupted.
     */
    boolean atBottom = true;

    // 대화 조회
    final void loadMessages(final String listType, final String seqMessage) {
        // listType "0" asks for the first page, "1" for rows before seqMessage and "2" for rows
        // after it; the reply branches on whether the list has an adapter yet and on the list_type
        // the server echoes back.
        StringRequest listRequest = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/dating/message_list.php"), new Response.Listener() {
            @Override
            public void onResponse(Object response) {
                String response_string = (String) response;
                // an answered older page lets the scroll listener ask for the next one
                if (listType.equals("1")) {
                    isLoading = false;
                }

                try {

                    JSONObject inData = new JSONObject(response_string);

                    // A non-numeric return_code throws NumberFormatException, which the general
                    // catch turns into the failure toast.
                    int return_code = Integer.parseInt(inData.getString("return_code"));

                    String return_msg = inData.getString("return_msg");

                    if (return_code == 0) {

                        JSONArray return_data = inData.getJSONArray("return_data");

                        JSONObject extra_data = inData.getJSONObject("extra_data");

                        String nickname = extra_data.getString("nickname");
                        String photo1 = extra_data.getString("photo1");
                        String total_count = extra_data.getString("total_count");
                        String list_type = extra_data.getString("list_type");

                        RecyclerView.Adapter adapter = messageList.getAdapter();

                        // No adapter yet means no page has been shown, so whichever reply arrives
                        // first builds the list and the header.
                        if (adapter == null) {

                            messages = new ArrayList<>();

                            for (int i = 0; i < return_data.length(); i++) {

                                JSONObject the_data = return_data.getJSONObject(i);

                                String seq = the_data.getString("seq");
                                String is_me = the_data.getString("is_me");
                                String is_view = the_data.getString("is_view");
                                String cdate = the_data.getString("cdate");
                                String message = the_data.getString("message");

                                messages.add(new Adapters.MessageItem(seq, is_me, is_view, cdate, message));

                                // The first and last elements become the top and bottom rows; an
                                // empty page leaves both cursors as they were.
                                if (i == 0) {
                                    firstSeq = seq;
                                }

                                if (i == return_data.length() - 1) {
                                    lastSeq = seq;
                                }

                            }

                            // A one-column grid; the scroll listener casts it to
                            // LinearLayoutManager, which GridLayoutManager extends.
                            GridLayoutManager messageGrid = new GridLayoutManager(MessageActivity.this, 1);

                            messageList.setLayoutManager(messageGrid);

                            messageList.setHasFixedSize(true);

                            messageAdapter = new Adapters.MessageAdapter(MessageActivity.this, messages);

                            messageAdapter.setHasStableIds(true);

                            messageList.setAdapter(messageAdapter);

                            nicknameView.setText(nickname);

                            ImageLoader imageLoader = StartApplication.getInstance().getImageLoader();

                            photoView.setImageUrl(photo1, imageLoader);

                            // The first page opens at its last row.
                            messageList.scrollToPosition(messageAdapter.messages.size() - 1);

                        } else {

                            // A newer page asked from a lastSeq that another newer page has moved
                            // since would repeat its messages: ask again from the current end.
                            if (listType.equals("2") && !seqMessage.equals(lastSeq == null ? "" : lastSeq)) {
                                // The stale reply is dropped without touching the list; for
                                // example, two requests sent from seq 40, where the first reply
                                // moved lastSeq to 45, make the second reply ask again from 45.
                                loadMessages("2", lastSeq);
                                return;
                            }

                            // An empty page leaves both cursors unchanged.
                            if (return_data.length() > 0) {

                                // For an older page each row is inserted at index 0 in turn, so
                                // the page's last element ends on top: elements a, b, c make the
                                // list start c, b, a, and firstSeq becomes c's seq.
                                if (list_type.equals("1")) {
                                    firstSeq = return_data.getJSONObject(return_data.length() - 1).getString("seq");
                                }

                                // Any other list_type appends rows in order, so the page's last
                                // element becomes the bottom row.
                                if (!list_type.equals("1")) {
                                    lastSeq = return_data.getJSONObject(return_data.length() - 1).getString("seq");
                                }

                            }

                            for (int i = 0; i < return_data.length(); i++) {

                                JSONObject the_data = return_data.getJSONObject(i);

                                String seq = the_data.getString("seq");
                                String is_me = the_data.getString("is_me");
                                String is_view = the_data.getString("is_view");
                                String cdate = the_data.getString("cdate");
                                String message = the_data.getString("message");

                                messages.add(list_type.equals("1") ? 0 : messageAdapter.messages.size(),
                                        new Adapters.MessageItem(seq, is_me, is_view, cdate, message));

                            }

                            if (list_type.equals("1")) {
                                // Prepends are reported as a range of the page's length at
                                // position 0; appends refresh the whole list.
                                messageAdapter.notifyItemRangeInserted(0, return_data.length());
                            } else {
                                messageAdapter.notifyDataSetChanged();
                            }

                            // Scrolls to the last row when a send set pendingScroll, or when a
                            // page that is not older arrives while atBottom holds; pendingScroll
                            // is cleared only once used.
                            if (pendingScroll || (!list_type.equals("1") && atBottom)) {
                                messageList.scrollToPosition(messageAdapter.messages.size() - 1);
                                pendingScroll = false;
                            }

                        }

                    } else {
                        // A non-zero return_code shows the server's message in a dialog and leaves
                        // the list unchanged.
                        CommonUtils.createMessageDialog(MessageActivity.this, return_msg, getResources().getString(R.string.common_done), null).show();
                    }

                } catch (org.json.JSONException e) {

                    // Malformed JSON or a missing key leaves the list as it was and shows the
                    // connection-failure toast.
                    e.printStackTrace();
                    Toast.makeText(MessageActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();

                } catch (Exception e) {
                    Toast.makeText(MessageActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                }

            }
        }, createErrorListener()) {
            @Override
            protected Map<String, String> getParams() {

                // Read when Volley builds the body; the same seq extra is sent by every request
                // here and passed to ProfileActivity.
                Intent intent = getIntent();

                Map<String, String> params = new HashMap<String, String>();
                params.put("id", userId);
                params.put("token", token);
                params.put("seq", intent.getStringExtra("seq"));
                params.put("list_type", listType);
                params.put("seq_message", seqMessage);
                params.put("language", CommonUtils.getLanguage(getBaseContext()));

                return params;
            }
        };
        StartApplication.getInstance().addToRequestQueue(listRequest);
    }

    // 신고 / 종료 응답
    public final void handleAction(String actionType) {
        // Action "1" closes the menu and opens an IncorrectDialog of type 1 for this seq, kept in
        // progressDialog for IncorrectDialogResponse; "2" asks for confirmation before the end
        // request; any other value does nothing.
        if (actionType.equals("1")) {
            Intent intent = getIntent();
            menuDialog.dismiss();
            progressDialog = new Dialogs.IncorrectDialog(this, 1, intent.getStringExtra("seq"));
            progressDialog.show();
        } else if (actionType.equals("2")) {
            confirmDialog = new Dialogs.MessageDialog(MessageActivity.this,
                    getResources().getString(R.string.msg_message_finish_title),
                    getResources().getString(R.string.msg_message_finish_content),
                    getResources().getString(R.string.common_done),
                    getResources().getString(R.string.common_cancel),
                    finishOkListener,
                    finishCancelListener);
            confirmDialog.show();
        }
    }

    // 통신 오류 Listener
    public final Response.ErrorListener createErrorListener() {
        // Every request here uses this listener: a network error clears isLoading, shows the
        // failure toast and closes the activity, so a failed send or page load ends the screen.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                isLoading = false;
                Toast.makeText(getApplicationContext(), R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                finish();
            }
        };
    }

    private View.OnClickListener finishOkListener = new View.OnClickListener() {
        public void onClick(View view) {

            // Runs when the confirmation is accepted; the dialog stays open until the server
            // answers with return_code 0, after which the activity finishes.
            StringRequest finishRequest = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/dating/message_finish_ok.php"), new Response.Listener() {
                @Override
                public void onResponse(Object response) {
                    String response_string = (String) response;

                    try {

                        JSONObject inData = new JSONObject(response_string);

                        int return_code = Integer.parseInt(inData.getString("return_code"));

                        String return_msg = inData.getString("return_msg");

                        if (return_code == 0) {

                            confirmDialog.dismiss();

                            Toast.makeText(MessageActivity.this, return_msg, Toast.LENGTH_LONG).show();

                            finish();

                        } else {
                            // On a non-zero code the confirmation stays open behind the server's
                            // message.
                            CommonUtils.createMessageDialog(MessageActivity.this, return_msg, getResources().getString(R.string.common_done), null).show();
                        }

                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(MessageActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Toast.makeText(MessageActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                    }
                }
            }, createErrorListener()) {

                @Override
                protected Map<String, String> getParams() {

                    Intent intent = getIntent();

                    Map<String, String> params = new HashMap<String, String>();
                    params.put("id", userId);
                    params.put("token", token);
                    params.put("seq", intent.getStringExtra("seq"));
                    params.put("language", CommonUtils.getLanguage(getBaseContext()));

                    return params;
                }
            };
            StartApplication.getInstance().addToRequestQueue(finishRequest);
        }
    };

    private View.OnClickListener finishCancelListener = new View.OnClickListener() {
        public void onClick(View view) {
            confirmDialog.dismiss();
        }
    };

    @Override
    public void onClick(View v) {

        Intent intent = getIntent();

        int viewId = v.getId();

        if (viewId == R.id.img_menu) {

            // Each tap creates a new menu dialog; handleAction dismisses the most recent one.
            menuDialog = new Dialogs.MessageMenuDialog(this);
            menuDialog.show();

        } else if (viewId == R.id.lin_profile) {

            Intent profileIntent = new Intent(getApplicationContext(), ProfileActivity.class);
            profileIntent.putExtra("seq", intent.getStringExtra("seq"));
            startActivity(profileIntent);

        } else if (viewId == R.id.tvw_send) {

            // Only a non-empty input is sent; whitespace alone counts as text.
            if (!messageInput.getText().toString().equals("")) {

                final String text = messageInput.getText().toString();
                StringRequest sendRequest = new StringRequest(Request.Method.POST, CommonUtils.buildApiUrl(getBaseContext(), "/dating/message_send_ok.php"), new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        String response_string = (String) response;

                        try {

                            JSONObject inData = new JSONObject(response_string);

                            int return_code = Integer.parseInt(inData.getString("return_code"));

                            String return_msg = inData.getString("return_msg");

                            if (return_code == 0) {

                                // The input is cleared only after the server accepts the message;
                                // a newer page is then requested from lastSeq, and pendingScroll
                                // makes that reply scroll to the end.
                                messageInput.setText("");
                                pendingScroll = true;
                                loadMessages("2", lastSeq == null ? "" : lastSeq);

                            } else {
                                CommonUtils.createMessageDialog(MessageActivity.this, return_msg, getResources().getString(R.string.common_done), null).show();
                            }

                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(MessageActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                        } catch (Exception e) {
                            Toast.makeText(MessageActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                        }
                    }
                }, createErrorListener()) {

                    @Override
                    protected Map<String, String> getParams() {

                        Intent intent = getIntent();

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("id", userId);
                        params.put("token", token);
                        params.put("seq", intent.getStringExtra("seq"));
                        // the text as it was when the button was clicked
                        params.put("message", text);
                        params.put("language", CommonUtils.getLanguage(getBaseContext()));

                        return params;
                    }
                };
                StartApplication.getInstance().addToRequestQueue(sendRequest);

            }

            // The keyboard is hidden after every send tap, even when nothing was sent.
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dating_message);

        instance = this;

        // Missing preferences give empty strings, which are sent as they are.
        userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        token = PreferenceUtils.getString(getBaseContext(), "token", "");

        messageList = (RecyclerView) findViewById(R.id.rec_message);
        profileLayout = (LinearLayout) findViewById(R.id.lin_profile);
        photoView = (ImageBasic) findViewById(R.id.img_photo1);
        menuButton = (ImageView) findViewById(R.id.img_menu);
        nicknameView = (TextView) findViewById(R.id.tvw_nickname);
        sendButton = (TextView) findViewById(R.id.tvw_send);
        messageInput = (EditText) findViewById(R.id.edt_message);

        // Load
        loadMessages("0", "");

        // Listener
        profileLayout.setOnClickListener(this);
        menuButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        messageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Positions of fully visible rows; -1 when none is fully visible, which never
                // matches the paging test.
                int firstItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager())
                        .findFirstCompletelyVisibleItemPosition();

                int lastItemPosition = ((LinearLayoutManager)recyclerView.getLayoutManager())
                        .findLastCompletelyVisibleItemPosition();

                int totalItemCount = recyclerView.getAdapter().getItemCount();

                // Older messages are requested only when the first visible row is exactly 10 and
                // at least 30 items are loaded, and no older page is still on its way. Shorter
                // lists never page backwards. After a prepend shifts positions, the same row no
                // longer matches.
                if (firstItemPosition == 10 && totalItemCount >= 30 && !isLoading) {
                    // Set before the request so further scroll events cannot start a second older
                    // page.
                    isLoading = true;
                    loadMessages("1", firstSeq == null ? "" : firstSeq);
                }

                // Within two rows of the end counts as the bottom: with 50 rows, a last visible
                // position of 48 or 49 gives true and 47 gives false.
                atBottom = lastItemPosition >= totalItemCount - 2;

            }
        });

        // A local broadcast with this action pulls in newer messages; the receiver is removed
        // again in onDestroy.
        IntentFilter intentfilter = new IntentFilter("reload_activity_connect");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(reloadReceiver, intentfilter);

        // Records this conversation's seq under message_matching_key while the screen exists;
        // onDestroy resets it to an empty string.
        Intent intent = getIntent();

        // Matching Key
        PreferenceUtils.putString(getApplicationContext(), "message_matching_key", intent.getStringExtra("seq"));

    }

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Only the reload action is handled; the request starts from the current lastSeq, or
            // "" before the first page.
            if (action.equals("reload_activity_connect")) {
                loadMessages("2", lastSeq == null ? "" : lastSeq);
            }

        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the instance that is still recorded clears it, so destroying an older screen after
        // a newer one opened keeps the newer reference.
        if (instance == this) {
            instance = null;
        }
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(reloadReceiver);

        // Matching Key Remove
        PreferenceUtils.putString(getApplicationContext(), "message_matching_key", "");
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

}
