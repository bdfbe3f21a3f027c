/*
 * Draws a static map-like preview with a dark background and a grid of lines every 48 pixels in
 * both directions. A translucent 82-pixel circle and a small dot sit at the view's center.
 */
package com.zhuge.smartcockpit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

public final class MapPreviewView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path road = new Path();
    public MapPreviewView(Context context) {
        super(context);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }
    @Override protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        canvas.drawColor(Color.rgb(13, 35, 54));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2f);
        paint.setColor(Color.rgb(29, 61, 85));
        for (int x = 0; x < w; x += 48) canvas.drawLine(x, 0, x, h, paint);
        for (int y = 0; y < h; y += 48) canvas.drawLine(0, y, w, y, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(110, 41, 130, 194));
        float cx = w * 0.5f;
        float cy = h * 0.5f;
        // The radii and grid spacing are raw pixels, not scaled by display density, so they look
        // smaller on denser screens.
        canvas.drawCircle(cx, cy, 82f, paint);
        paint.setColor(Color.argb(155, 92, 205, 255));
        canvas.drawCircle(cx, cy, 5f, paint);
    }
}
