/*
 * Opens LicenseActivity through TestSupport.open, checks that its WebView loaded the licence page
 * with no language parameter, and checks that tapping Up finishes the screen.
 */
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

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    @Test
    public void loadsTheLicencePageAndUpCloses() {
        LicenseActivity screen = TestSupport.open(new Intent(RuntimeEnvironment.getApplication(), LicenseActivity.class));

        String url = shadowOf((WebView) screen.findViewById(R.id.web_license)).getLastLoadedUrl();
        assertEquals("https://web.service.example:8443/webview/license.php", url);

        // Up is the toolbar's navigation button
        Toolbar toolbar = (Toolbar) screen.findViewById(R.id.toolbar);
        // The navigation button is found by type among the toolbar's children rather than by view
        // id, and every ImageButton there is tapped.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(screen.isFinishing());
    }
}
