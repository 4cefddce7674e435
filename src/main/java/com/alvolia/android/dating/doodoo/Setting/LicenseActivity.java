/*
 * Shows a license page from the server in a WebView, under a toolbar with an up arrow; both the up
 * arrow and the home menu item close the screen.
 */
package com.alvolia.android.dating.doodoo.Setting;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import android.support.v7.widget.Toolbar;

import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;

import com.alvolia.android.dating.doodoo.R;

public class LicenseActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_license);

        WebView webView = (WebView) findViewById(R.id.web_license);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow in the toolbar; taps on it go to the navigation listener set below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new LicenseNavigationListener(this));

        // Setting a plain WebViewClient makes pages and links load inside this WebView instead of
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());

        WebSettings settings = webView.getSettings();
        // JavaScript is enabled before loadUrl so that scripts on the license page run when it
        // loads.
        settings.setJavaScriptEnabled(true);
        webView.loadUrl(CommonUtils.buildWebUrl(getBaseContext(), "/webview/license.php"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The home item is the toolbar's up arrow; it closes the screen, and any other item goes
        // to the default handling.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
