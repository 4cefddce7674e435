/*
 * Screen that shows the user's connections fetched from the server. The stored id and token are
 * read once in onCreate. The list is requested again on every resume and whenever a local
 * broadcast with action "reload_activity_connect" arrives. Each request is a form POST of id,
 * token and language. On a JSON reply whose return_code is 0, the reply fills or refills the
 * recycler and chooses between the list and the empty view. Any other code shows the server
 * message in a dialog, parse failures show a toast, and network errors show a toast and close the
 * screen. The bottom menu switches screens by finishing this one.
 */
package com.alvolia.android.dating.doodoo.Dating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.Adapters;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.Setting.ProfileInfoActivity;
import com.alvolia.android.dating.doodoo.StartApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectActivity extends BaseActivity implements View.OnClickListener {
    Boolean loading = false;
    LinearLayout matchingMenu;
    LinearLayout messageMenu;
    LinearLayout settingMenu;

    String userId;
    String userToken;

    RecyclerView connectRecycler;
    LinearLayout listContainer;
    LinearLayout noDataView;

    Adapters.ConnectAdapter connectAdapter;
    ArrayList<Adapters.ConnectItem> connectList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dating_connect);

        // Missing preferences fall back to an empty string, and those values are posted unchanged.
        userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        userToken = PreferenceUtils.getString(getBaseContext(), "token", "");

        matchingMenu = (LinearLayout)findViewById(R.id.lin_menu_matching);
        messageMenu = (LinearLayout)findViewById(R.id.lin_menu_message);
        settingMenu = (LinearLayout)findViewById(R.id.lin_menu_setting);

        connectRecycler = (RecyclerView)findViewById(R.id.rec_connect);

        listContainer = (LinearLayout)findViewById(R.id.lin_list);
        noDataView = (LinearLayout)findViewById(R.id.lin_not_data);

        IntentFilter intentFilter = new IntentFilter("reload_activity_connect");
        // The receiver is registered here and unregistered in onDestroy through the same
        // application-context manager, so it lives as long as the activity does, even while
        // paused.
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(reloadReceiver, intentFilter);

        matchingMenu.setOnClickListener(this);
        messageMenu.setOnClickListener(this);
        settingMenu.setOnClickListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(reloadReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloading on every resume refreshes the list after returning from another screen. It
        // also covers the first load, because onCreate starts no request.
        loadConnectList();
    }

    private BroadcastReceiver reloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter only matches this action, so getAction is not null here.
            if (intent.getAction().equals("reload_activity_connect"))
                loadConnectList();
        }
    };

    private void loadConnectList() {
        String url = CommonUtils.buildApiUrl(getBaseContext(), "/dating/connect_list.php");

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // The code arrives as a string. A non-numeric value throws
                    // NumberFormatException, which the generic catch below turns into the failure
                    // toast.
                    int returnCode = Integer.parseInt(jsonObject.getString("return_code"));
                    String returnMsg = jsonObject.getString("return_msg");

                    if (returnCode == 0) {
                        JSONArray jArray = jsonObject.getJSONArray("return_data");
                        JSONObject object;

                        String connectSeq, connectNick, connectPhoto,
                                connectCount, connectMsg;

                        // The adapter is null only until the first successful load. That load
                        // builds the list, layout manager and adapter once, and later loads take
                        // the else branch.
                        if (connectRecycler.getAdapter() == null) {
                            connectList = new ArrayList<>();

                            for (int i=0; i<jArray.length(); i++) {
                                object = jArray.getJSONObject(i);

                                connectSeq = object.getString("seq");
                                connectNick = object.getString("nickname");
                                connectPhoto = object.getString("photo1");
                                connectCount = object.getString("message_count");
                                connectMsg = object.getString("message");

                                connectList.add(new Adapters.ConnectItem(connectSeq, connectNick, connectPhoto, connectCount, connectMsg));
                            }

                            // A span count of 1 makes the grid a single column.
                            GridLayoutManager layoutManager = new GridLayoutManager(ConnectActivity.this, 1);
                            connectRecycler.setLayoutManager(layoutManager);
                            connectRecycler.setHasFixedSize(true);

                            connectAdapter = new Adapters.ConnectAdapter(ConnectActivity.this, connectList);
                            // Stable ids must be set before the adapter is attached, because
                            // RecyclerView throws if this is changed after observers are
                            // registered.
                            connectAdapter.setHasStableIds(true);
                            connectRecycler.setAdapter(connectAdapter);
                        } else {
                            // The list is cleared and refilled rather than replaced, because the
                            // adapter holds this same list object. A new list would leave the
                            // adapter showing stale data.
                            connectList.clear();

                            for (int i=0; i<jArray.length(); i++) {
                                object = jArray.getJSONObject(i);

                                connectSeq = object.getString("seq");
                                connectNick = object.getString("nickname");
                                connectPhoto = object.getString("photo1");
                                connectCount = object.getString("message_count");
                                connectMsg = object.getString("message");

                                connectList.add(new Adapters.ConnectItem(connectSeq, connectNick, connectPhoto, connectCount, connectMsg));
                            }

                            // Tell the adapter's observers that the data set changed
                            connectAdapter.notifyDataSetChanged();
                        }

                        // An empty array hides the list and shows the no-data view. One or more
                        // items does the reverse, so the views follow the latest reply even after
                        // an earlier one was empty.
                        if (jArray.length() == 0) {
                            listContainer.setVisibility(View.GONE);
                            noDataView.setVisibility(View.VISIBLE);
                        } else {
                            listContainer.setVisibility(View.VISIBLE);
                            noDataView.setVisibility(View.GONE);
                        }
                    } else {
                        // A nonzero code shows the server's return_msg with a done button and
                        // leaves the list and views as they were.
                        CommonUtils.createMessageDialog(
                                ConnectActivity.this,
                                returnMsg,
                                getResources().getString(R.string.common_done),
                                null).show();
                    }
                } catch (JSONException e) {
                    // Thrown for malformed JSON or a missing key, including a missing key in any
                    // single item, which stops the whole refill partway.
                    e.printStackTrace();

                    Toast.makeText(ConnectActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    Toast.makeText(ConnectActivity.this, R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                }
            }
        };

        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                loading = false;

                Toast.makeText(getApplicationContext(), R.string.msg_service_connect_fail, Toast.LENGTH_LONG).show();
                // A network failure, for example a timeout during the reload on resume, closes
                // this screen instead of leaving it empty.
                finish();
            }
        };

        // getParams supplies the POST form body when the request is sent, using the fields read in
        // onCreate.
        StringRequest request = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("id", userId);
                params.put("token", userToken);
                params.put("language", CommonUtils.getLanguage(getBaseContext()));
                return params;
            }
        };

        // The request goes on the application-wide queue. Volley delivers the listeners on the
        // main thread, which is why they can touch views directly.
        StartApplication.getInstance().addToRequestQueue(request);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lin_menu_matching:
                // Closing this activity returns to whichever screen opened it.
                finish();
                break;
            case R.id.lin_menu_message:

                break;
            case R.id.lin_menu_setting:
                // The profile screen replaces this one, which is finished so that back does not
                // return here.
                startActivity(new Intent(ConnectActivity.this, ProfileInfoActivity.class));
                finish();
                break;
        }
    }
}
