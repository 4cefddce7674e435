/*
 * Shows a terms-of-service web page inside a WebView. onCreate sets up a toolbar with an Up arrow,
 * then loads a URL built by CommonUtils.buildWebUrl with the current language appended as a query
 * parameter. Back navigation closes the screen through either the toolbar's navigation listener or
 * the home menu item.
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

public class TermsServiceActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_member_terms_service);

        WebView webView = (WebView) findViewById (R.id.web_terms_service);


        /********* 툴바 설정 *********/
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enable the Up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // A plain WebViewClient keeps link navigation inside this WebView instead of handing each
        // URL to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);

        // The language is appended after the built base URL, so if getLanguage returns "en" the
        // request ends in "?language=en".
        String url = CommonUtils.buildWebUrl(getBaseContext(), "/webview/terms_service.php") + "?language=" + CommonUtils.getLanguage(getBaseContext());
        webView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

}
