/*
 * Network image view that keeps its context so incoming bitmaps can be wrapped in a BitmapDrawable
 * built from that context's resources. A null bitmap is ignored, so whatever image is already on
 * screen stays in place.
 */
package com.alvolia.android.dating.doodoo.Common.Volley;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class ImageBasic extends NetworkImageView {
    Context context;
    public ImageBasic(Context context) {
        super(context);
        this.context = context;
    }

    public ImageBasic(Context context, AttributeSet attrs) {
        // Chains to the three-argument constructor with default style 0, so the context is stored
        // there as well.
        this(context, attrs, 0);
        this.context = context;
    }

    public ImageBasic(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Returning early leaves the current drawable untouched, rather than clearing the view
        // when no bitmap arrives.
        if(bm == null) return;
        setImageDrawable(new BitmapDrawable(context.getResources(), bm));
    }
}
