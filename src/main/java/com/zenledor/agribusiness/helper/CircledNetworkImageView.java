/*
 * Shows a Volley network image clipped to a circle centered in the view.
 */
package com.zenledor.agribusiness.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A Volley NetworkImageView whose image is drawn clipped to a circle.
 */
public class CircledNetworkImageView extends NetworkImageView {

    public CircledNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Path clip = new Path();
        // The radius is half the shorter side, so a 100x60 view gets a circle at (50, 30) with
        // radius 30.
        clip.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        // The clip is set before super.onDraw, so the image is drawn only inside it.
        canvas.clipPath(clip);
        super.onDraw(canvas);
    }
}
