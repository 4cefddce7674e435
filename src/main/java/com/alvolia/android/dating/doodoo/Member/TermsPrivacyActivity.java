/*
 * Shows the terms and privacy page from the web server in a WebView. The URL is buildWebUrl's
 * result for the terms path plus a language query parameter. Both the toolbar navigation arrow and
 * the home menu item close the screen.
 */
package com.alvolia.android.dating.doodoo.Member;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.CommonUtils;
import com.alvolia.android.dating.doodoo.R;

public class TermsPrivacyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_member_terms_privacy);

        // Get Handle
        WebView webView = (WebView) findViewById(R.id.web_terms_privacy);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow; its taps reach the navigation listener below, and the home menu item
        // is handled again in onOptionsItemSelected.
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsPrivacyActivity.this.finish();
            }
        });

        // Setup Web View
        webView.setWebViewClient(new WebViewClient());
        // Setting a WebViewClient keeps page links loading inside this view, and JavaScript is
        // enabled for the page.
        webView.getSettings().setJavaScriptEnabled(true);

        // Load data
        webView.loadUrl(CommonUtils.buildWebUrl(getBaseContext(), "/webview/terms_privacy.php")+"?language="+ CommonUtils.getLanguage(getBaseContext()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow arrives as android.R.id.home; every other item goes to the superclass.
        if(id == android.R.id.home)
        {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
