/*
 * Loads its single photo through the image loader shared by the whole application when the screen
 * is created; nothing else happens here.
 */
package com.alvolia.android.dating.doodoo.Dating;

import android.os.Bundle;

import com.android.volley.toolbox.ImageLoader;
import com.alvolia.android.dating.doodoo.BaseActivity;
import com.alvolia.android.dating.doodoo.Common.Volley.ImageBasic;
import com.alvolia.android.dating.doodoo.R;
import com.alvolia.android.dating.doodoo.StartApplication;

/**
 * Shows one photo full size, the one at the "img_url" extra of the launching intent.
 */
public class PhotoActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dating_photo);

        ImageBasic photoView = (ImageBasic) findViewById(R.id.img_photo);
        ImageLoader imageLoader = StartApplication.getInstance().getImageLoader();
        // A missing extra gives a null url, which is passed to setImageUrl unchanged.
        photoView.setImageUrl(getIntent().getStringExtra("img_url"), imageLoader);
    }
}
