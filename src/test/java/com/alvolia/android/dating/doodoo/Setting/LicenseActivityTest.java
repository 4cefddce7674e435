package com.alvolia.android.dating.doodoo.Setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    @Test
    public void loadsTheLicencePageAndUpCloses() throws Exception {
        TestSupport.server();
        LicenseActivity screen = TestSupport.open(new Intent(RuntimeEnvironment.getApplication(), LicenseActivity.class));

        String url = shadowOf((WebView) screen.findViewById(R.id.web_license)).getLastLoadedUrl();
        assertEquals("https://web.service.example:8443/webview/license.php", url);
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, page.getResponseCode());
        InputStream in = page.getInputStream();
        assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("<h1>Open Source Licences</h1>"));
        in.close();

        // Up is the toolbar's navigation button
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
    }
}
