/*
 * Static helpers shared by the screens: input checks that show an alert and report failure, server
 * addresses built from the stored server_type preference, date formatting, network and app-version
 * queries, and a colour lookup for old and new API levels. Preference-backed values are read
 * through PreferenceUtils on every call, so a changed server choice or a cleared login takes
 * effect at once.
 */
package com.alvolia.android.dating.doodoo.Common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.format.DateFormat;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.alvolia.android.dating.doodoo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class CommonUtils {

    public static boolean validateEditText(Context context, EditText input, String message) {

        // Whitespace-only input counts as empty: "  " shows the message with a common_done button,
        // focuses the field and returns false.
        if (input.getText().toString().trim().length() == 0) {

            // show dialog with the provided message
            createMessageDialog(context, message, context.getResources().getString(R.string.common_done), null).show();

            // set focus on it
            input.requestFocus();

            return false;
        }

        return true;
    }

    public static boolean validateCheckBox(Context context, CheckBox input, Boolean checkStatus, String message) {

        // Passes only when the box's state equals checkStatus, so passing false requires it
        // unchecked; unlike validateEditText it does not move focus.
        if (input.isChecked() != checkStatus) {
            Dialog messageDlg = createMessageDialog(context, message, context.getResources().getString(R.string.common_done), null);
            messageDlg.show();
            return false;
        }

        return true;
    }

    public static void selectSpinnerItem(Spinner spinner, String item) {

        // Compares each item's toString with item; the first match is selected, and if none
        // matches the current selection stays.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                break;
            }
        }
    }

    public static void clearLoginInfo(Context context) {

        // remove user id and token
        PreferenceUtils.remove(context, "id");
        PreferenceUtils.remove(context, "token");
    }

    public static String buildApiUrl(Context context, String path) {

        // Only the stored value "2" picks the second host; anything else, including the default
        // "1", picks the first. path is appended as is, so it needs its leading slash.
        String serverType = PreferenceUtils.getString(context, "server_type", "1");

        return (serverType.equals("2") ? "https://api2.service.example:8443" : "https://api.service.example:8443") + path;
    }

    public static String buildWebUrl(Context context, String path) {

        // Same server_type rule as buildApiUrl, applied to the web host.
        String serverType = PreferenceUtils.getString(context, "server_type", "1");

        return (serverType.equals("2") ? "https://web2.service.example:8443" : "https://web.service.example:8443") + path;
    }

    public static String getLanguage(Context context) {

        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();

        return configuration.locale.getLanguage();
    }

    public static String formatLocalDate(Context context, int year, int month, int day) {

        SimpleDateFormat sdf;
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale locale = configuration.locale;

        // From API 18 the "MM/dd/yyyy" skeleton is reordered into the locale's own field order,
        // such as day first where that is usual; older devices always get month/day/year.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            sdf = new SimpleDateFormat(DateFormat.getBestDateTimePattern(locale, "MM/dd/yyyy"));
        } else {
            sdf = new SimpleDateFormat("MM/dd/yyyy");
        }

        Calendar c = Calendar.getInstance();
        // month is zero-based as Calendar expects, so month 0 formats as January; the time of day
        // stays at the current time but isn't printed.
        c.set(year, month, day);

        long mills = c.getTimeInMillis();
        return sdf.format(new Date(mills));
    }

    public static String formatDate(int year, int month, int day) {

        // Fixed pattern for every locale, e.g. month 11 and day 5 give "-12-05" after the year; an
        // exception while formatting yields "".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Calendar c = Calendar.getInstance();
        c.set(year, month, day);

        try {
            long mills = c.getTimeInMillis();
            return sdf.format(new Date(mills));
        } catch (Exception e) {

            // do nothing
            return "";
        }
    }

    public static Dialog createListDialog(Context context, String[] items, DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(null);
        builder.setItems(items, listener);

        return builder.create();
    }

    public static Dialog createMessageDialog(Context context, String message, String confirmText, DialogInterface.OnClickListener listener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // A null listener is allowed, as the validators pass; the positive button then just closes
        // the dialog.
        builder.setTitle(null)
                .setMessage(message)
                .setPositiveButton(confirmText, listener);

        return builder.create();
    }

    public static Boolean isNetworkAvailable(Context context) {

        ConnectivityManager connMgr  = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connMgr.getActiveNetworkInfo();

        // True only when an active network exists and is Wi-Fi or mobile; other types such as
        // Ethernet count as unavailable.
        if (activeNetwork != null) {

            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return true;
            } else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public static String getAppVersion(Context context) {

        try {

            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            // Falls back to "" if this package can't be found.
            return pInfo.versionName;

        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public static int getColorCompat(Context context, int id) {

        // Context.getColor exists from API 23 (M); older devices use the Resources variant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(id);
        } else {
            //noinspection deprecation
            return context.getResources().getColor(id);
        }
    }

    /**
     * The member type the store's info reply stored under "member_type". 1 gets the "buy" wording
     * and is also what is assumed before the store has answered.
     */
    public static int getMemberType(Context context) {

        return Integer.parseInt(PreferenceUtils.getString(context, "member_type", "1"));
    }
}
