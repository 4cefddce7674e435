/*
 * Application singleton that owns one lazily built Volley request queue and an image loader built
 * on top of it. onCreate stores the instance, and getInstance returns null until that has run.
 * Every request added through addToRequestQueue gets one 50-second attempt and a common tag before
 * it is queued.
 */
package com.alvolia.android.dating.doodoo;

import android.app.Application;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.alvolia.android.dating.doodoo.Common.Volley.BitmapMemoryCache;

public class StartApplication extends Application {

    private static StartApplication mInstance;
    public static final String TAG = StartApplication.class.getSimpleName();
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
    }

    public static synchronized StartApplication getInstance() {
        return mInstance;
    }

    private RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return mRequestQueue;
    }

    public final <T> void addToRequestQueue(Request<T> request) {
        // 50 second timeout, no retries
        request.setRetryPolicy(new DefaultRetryPolicy(50*1000, 0, 1.0f));
        // Will help you identify your requests by different tags
        request.setTag(TAG);

        getRequestQueue().add(request);
    }

    public final ImageLoader getImageLoader() {
        // Called for its side effect of creating mRequestQueue if needed, because the loader below
        // reads the field directly.
        getRequestQueue();
        if (mImageLoader == null) {
            mImageLoader = new ImageLoader(this.mRequestQueue, new BitmapMemoryCache());
        }
        return this.mImageLoader;
    }

}
