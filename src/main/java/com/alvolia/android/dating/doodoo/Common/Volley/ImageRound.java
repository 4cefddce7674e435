/*
 * Draws the network image clipped to a circle centred in the view.
 */
package com.alvolia.android.dating.doodoo.Common.Volley;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * Shows a network image like ImageBasic, cut to the circle that fits the view.
 */
public class ImageRound extends ImageBasic {
    /**
     * Reused on every draw, so onDraw allocates nothing.
     */
    private final Path circle = new Path();

    public ImageRound(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        circle.reset();
        // The radius is half the shorter side. A 200x120 view gives centre (100,60) and radius 60,
        // so a wide view shows a circle, not an oval.
        circle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // save and restore keep the clip from affecting anything drawn after this view's content.
        canvas.save();
        canvas.clipPath(circle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
