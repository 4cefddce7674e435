package com.alvolia.android.dating.doodoo.Setting;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.client.android.ui.core.BaseActivity;
import app.client.android.ui.core.common.CommonUtil;
import app.client.android.ui.core.common.ConfirmDialog;
import app.client.android.ui.core.common.LocationItem;
import app.client.android.ui.core.common.LocationListAdapter;
import app.client.android.ui.core.setting.LocationCancelClickListener;
import app.client.android.ui.core.setting.LocationErrorListener;
import app.client.android.ui.core.setting.LocationListRequest;
import app.client.android.ui.core.setting.LocationListResponseListener;
import app.client.android.ui.core.setting.LocationNavigationListener;
import app.client.android.ui.core.setting.LocationOkClickListener;
import app.client.android.ui.core.setting.LocationSearchWatcher;
import app.client.android.ui.core.setting.LocationSuccessListener;
import app.client.android.ui.core.setting.PremiumBuyClickListener;
import app.client.android.ui.core.setting.PremiumLateClickListener;
import c.a.c.s;
import c.b.b.b.i.a.si;

import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

import java.util.ArrayList;

/**
 * Lets the user search and pick a location. Picking one either asks for confirmation or offers
 * premium, depending on premiumState and the item's tag.
 */
public class LocationActivity extends BaseActivity {
    public EditText searchField;
    public RecyclerView recyclerLocation;
    public ArrayList<LocationItem> locationList;
    public LocationListAdapter locationAdapter;
    public String userId, token, premiumState, countryTag;
    public ConfirmDialog alertDialog, premiumDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_location);

        // A static field, so it always holds the most recently created instance.
        activityContext = this;

        userId = si.a(getBaseContext(), "id", "");
        token = si.a(getBaseContext(), "token", "");

        recyclerLocation = (RecyclerView) findViewById(R.id.rec_location);
        searchField = (EditText) findViewById(R.id.edt_search);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        a(toolbar);
        w().c(true);

        toolbar.setNavigationOnClickListener(new LocationNavigationListener(this));

        // The list request is queued before the search watcher is attached. Typing therefore can
        // start before the list arrives.
        LocationListRequest request = new LocationListRequest(this, 1, CommonUtil.getApiUrl(getBaseContext(), "/setting/location_list.php"),
                new LocationListResponseListener(this), createErrorListener());

        StartApplication.getInstance().addToRequestQueue(request);

        searchField.addTextChangedListener(new LocationSearchWatcher(this));
    }

    /**
     * Returns a new listener on every call. Nothing is cached.
     */
    public final s.b_2<String> createSuccessListener() {
        return new LocationSuccessListener(this);
    }

    public final s.a_2 createErrorListener() {
        return new LocationErrorListener(this);
    }

    public void itemSelect(View v) {
        TextView countryText = (TextView) v.findViewById(R.id.tvw_country);

        try {
            // The country view's tag carries the value checked below. A view without a tag throws
            // here, and the catch below ignores the tap.
            countryTag = countryText.getTag().toString();

            // Premium members, premiumState "1", may pick any location. Others may only pick the
            // item tagged "0". premiumState is null until assigned, and that exception is also
            // swallowed.
            if (premiumState.equals("1") || countryTag.equals("0")) {
                alertDialog = new ConfirmDialog(LocationActivity.this, getResources().getString(R.string.setting_location_title),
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
     * Both listeners are built when the instance is created and reused for every confirmation
     * dialog.
     */
    public View.OnClickListener okClickListener = new LocationOkClickListener(this);

    public View.OnClickListener cancelClickListener = new LocationCancelClickListener(this);

    public final void showPremiumDialog() {
        PremiumLateClickListener premiumLateListener = new PremiumLateClickListener(this);

        PremiumBuyClickListener premiumBuyListener = new PremiumBuyClickListener(this);

        // Member type 1 gets the "buy" wording. Any other type gets the "register" wording in both
        // the message and the button.
        premiumDialog = new ConfirmDialog(LocationActivity.this, getString(R.string.premium_alter_title), getString(CommonUtil.getMemberType(getBaseContext()) == 1 ? R.string.premium_alter_msg : R.string.premium_alter_msg_register),
                getString(CommonUtil.getMemberType(getBaseContext()) == 1 ? R.string.common_premium_buy : R.string.common_premium_register), getString(R.string.common_premium_later), premiumLateListener, premiumBuyListener);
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

    public static Context activityContext;

    public static s.b_2 getSuccessListener(LocationActivity locationActivity) {
        return locationActivity.createSuccessListener();
    }

    public static s.a_2 getErrorListener(LocationActivity locationActivity) {
        return locationActivity.createErrorListener();
    }

    public static ConfirmDialog getAlertDialog(LocationActivity locationActivity) {
        return locationActivity.alertDialog;
    }

    public static ConfirmDialog getPremiumDialog(LocationActivity locationActivity) {
        return locationActivity.premiumDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
