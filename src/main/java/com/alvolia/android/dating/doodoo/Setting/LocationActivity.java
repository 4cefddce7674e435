/*
 * Lists locations the user can choose. onCreate queues a location list request whose response goes
 * to a list listener, and adds a text watcher to the search field. Tapping an item calls
 * itemSelect, which reads the item's country tag and shows either a confirmation dialog or a
 * premium offer dialog. Static helpers give other classes a new success or error listener and
 * access to the two dialog fields of a passed-in instance.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import android.support.v7.widget.Toolbar;
import android.support.v7.widget.RecyclerView;

import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.Common.Dialogs.MessageDialog;
import com.alvolia.android.dating.doodoo.Common.LocationItem;
import com.alvolia.android.dating.doodoo.Common.LocationListAdapter;
import com.alvolia.android.dating.doodoo.Common.PreferenceUtils;
import com.android.volley.Response;

import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

import java.util.ArrayList;

public class LocationActivity extends BaseActivity {
    public EditText searchField;
    public RecyclerView recyclerLocation;
    public ArrayList<LocationItem> locationList;
    public LocationListAdapter locationAdapter;
    public String userId, token, premiumState, countryTag;
    public MessageDialog alertDialog, premiumDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_location);

        // A static field, so it holds the most recently created instance until that one is
        // destroyed.
        activityContext = this;

        // Both values fall back to an empty string when preferences hold nothing.
        userId = PreferenceUtils.getString(getBaseContext(), "id", "");
        token = PreferenceUtils.getString(getBaseContext(), "token", "");

        recyclerLocation = (RecyclerView) findViewById(R.id.rec_location);
        searchField = (EditText) findViewById(R.id.edt_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new LocationNavigationListener(this));

        // Method code 1 is Volley's POST; the error listener comes from createErrorListener, which
        // makes a new one on each call.
        LocationListRequest request = new LocationListRequest(this, 1, CommonUtils.buildApiUrl(getBaseContext(), "/setting/location_list.php"),
                new LocationListResponseListener(this), createErrorListener());

        StartApplication.getInstance().addToRequestQueue(request);

        // The search watcher is added after the list request is queued, so it is in place before
        // any response arrives.
        searchField.addTextChangedListener(new LocationSearchWatcher(this));
    }

    /**
     * Each call returns a new listener that receives this instance, and the static
     * getSuccessListener simply forwards to it.
     */
    public final Response.Listener<String> createSuccessListener() {
        return new LocationSuccessListener(this);
    }

    public final Response.ErrorListener createErrorListener() {
        return new LocationErrorListener(this);
    }

    public void itemSelect(View v) {
        TextView countryText = (TextView) v.findViewById(R.id.tvw_country);

        try {
            // The country tag is set on the row's text view; if it is missing, toString throws,
            // the catch below swallows it and the tap is ignored.
            countryTag = countryText.getTag().toString();

            // A confirmation dialog opens when premiumState is "1" or the tapped tag is "0"; for
            // example, premiumState "0" with tag "5" leads to the premium dialog instead.
            if (premiumState.equals("1") || countryTag.equals("0")) {
                alertDialog = new MessageDialog(LocationActivity.this, getResources().getString(R.string.setting_location_title),
                        getResources().getString(R.string.msg_message_location_update), getResources().getString(R.string.common_done),
                        getResources().getString(R.string.common_cancel), okClickListener, cancelClickListener);
                alertDialog.show();
            } else {
                showPremiumDialog();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Created during construction, before onCreate, and passed to each confirmation dialog that
     * itemSelect builds.
     */
    public View.OnClickListener okClickListener = new LocationOkClickListener(this);

    public View.OnClickListener cancelClickListener = new LocationCancelClickListener(this);

    public final void showPremiumDialog() {
        PremiumLateClickListener premiumLateListener = new PremiumLateClickListener(this);

        PremiumBuyClickListener premiumBuyListener = new PremiumBuyClickListener(this);

        // When getMemberType returns 1 the buy message and buy button text are used; any other
        // value selects the register message and register button text.
        premiumDialog = new MessageDialog(LocationActivity.this, getString(R.string.premium_alter_title), getString(CommonUtils.getMemberType(getBaseContext()) == 1 ? R.string.premium_alter_msg : R.string.premium_alter_msg_register),
                getString(CommonUtils.getMemberType(getBaseContext()) == 1 ? R.string.common_premium_buy : R.string.common_premium_register), getString(R.string.common_premium_later), premiumBuyListener, premiumLateListener);
        premiumDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int idItem = item.getItemId();

        if (idItem == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Static, so it stays shared across instances; onCreate sets it to the newest instance.
     */
    public static Context activityContext;

    public static Response.Listener getSuccessListener(LocationActivity locationActivity) {
        return locationActivity.createSuccessListener();
    }

    public static Response.ErrorListener getErrorListener(LocationActivity locationActivity) {
        return locationActivity.createErrorListener();
    }

    public static MessageDialog getAlertDialog(LocationActivity locationActivity) {
        return locationActivity.alertDialog;
    }

    public static MessageDialog getPremiumDialog(LocationActivity locationActivity) {
        return locationActivity.premiumDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The field is cleared only when it still points at this instance, so destroying an older
        // screen does not wipe the reference to a newer one.
        if (activityContext == this) {
            activityContext = null;
        }
    }
}
