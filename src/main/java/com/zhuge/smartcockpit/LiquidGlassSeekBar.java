/*
 * Draws the seek bar in onDraw while the stock SeekBar keeps handling input: the constructor makes
 * the platform track and thumb transparent, and onDraw paints a rail, an active fill up to the
 * bead, a highlight strip, a halo and the bead. Shaders are cached in the Paint fields and rebuilt
 * only when dirty flags or the remembered geometry show they are stale. setAccent, onSizeChanged
 * and setTracking raise those flags, and setAccent and setTracking also request a redraw. Touch
 * events flip the tracking flag, which enlarges the halo and bead.
 */
package com.zhuge.smartcockpit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Custom SeekBar drawn as a frosted rail with an accent-colored active fill
 * and a glowing bead as the thumb; the bead grows while it is being dragged.
 */
final class LiquidGlassSeekBar extends SeekBar {
    private final Paint rail = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint active = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint shine = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint halo = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Paint bead = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final RectF bounds = new RectF();
    private final RectF activeBounds = new RectF();
    private int accent;
    private boolean tracking;
    /**
     * The dirty flags and drawn* fields record what the cached shaders were built for; onDraw
     * compares them with the current geometry and rebuilds only on a change.
     */
    private boolean railDirty = true;
    private boolean dynamicsDirty = true;
    /**
     * The -1 sentinels can never match a real position, because every drawn position is at or
     * right of the 12dp inset.
     */
    private float drawnBeadX = -1f;
    private float drawnRailLeft = -1f;
    private float drawnRailRight = -1f;
    private boolean drawnTracking;

    LiquidGlassSeekBar(Context context, int accentColor) {
        this(context, null, accentColor);
    }

    LiquidGlassSeekBar(Context context, AttributeSet attrs, int accentColor) {
        super(context, attrs);
        accent = accentColor;
        setMax(100);
        setSplitTrack(false);
        setMinimumHeight(dp(54));
        setPadding(0, 0, 0, 0);
        // The platform progress drawable and thumb are transparent, so super.onDraw paints nothing
        // visible, while SeekBar still gets a 44dp thumb to size and position.
        setProgressDrawable(new ColorDrawable(Color.TRANSPARENT));
        GradientDrawable invisibleThumb = new GradientDrawable();
        invisibleThumb.setColor(Color.TRANSPARENT);
        invisibleThumb.setSize(dp(44), dp(44));
        setThumb(invisibleThumb);
    }

    void setAccent(int accentColor) {
        // Equal colors return early, so no shaders are rebuilt and no redraw is requested.
        if (accentColor == accent) return;
        accent = accentColor;
        railDirty = true;
        dynamicsDirty = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change moves both the rail and the bead, so both shader sets are marked stale.
        railDirty = true;
        dynamicsDirty = true;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // trackHeight is a half-height: the rail spans y ± trackHeight and uses it as the corner
        // radius, which gives a pill shape.
        final float trackHeight = dp(5);
        final float inset = dp(12);
        // The right end is at least inset + 1, so the rail keeps a positive width on very narrow
        // views.
        final float right = Math.max(inset + 1, getWidth() - dp(12));
        final float y = getHeight() * 0.52f;
        // A max of zero or less gives fraction 0 and avoids dividing by zero.
        final float fraction = getMax() <= 0
                ? 0f
                : (float) getProgress() / getMax();
        // Example at density 1, width 400 and progress 25 of 100: inset 12, right 388, beadX = 12
        // + 376 × 0.25 = 106.
        final float beadX = inset + (right - inset) * fraction;

        bounds.set(inset, y - trackHeight, right, y + trackHeight);
        // The rail gradient is rebuilt only when it is dirty or its ends moved; a height change
        // reaches this point through onSizeChanged setting railDirty.
        if (railDirty || drawnRailLeft != inset || drawnRailRight != right) {
            rail.setShader(new LinearGradient(inset, y - trackHeight, right, y + trackHeight,
                    new int[]{Color.argb(88, 7, 18, 30), Color.argb(122, 54, 77, 96),
                            Color.argb(70, 8, 18, 28)}, null, Shader.TileMode.CLAMP));
            drawnRailLeft = inset;
            drawnRailRight = right;
            railDirty = false;
        }
        canvas.drawRoundRect(bounds, trackHeight, trackHeight, rail);

        // At zero progress the bead sits on the inset, so only the bare rail is drawn.
        if (beadX > inset) {
            // Any bead movement rebuilds the active, halo and bead shaders, because each one is
            // anchored at beadX.
            if (dynamicsDirty || drawnBeadX != beadX || tracking != drawnTracking) {
                rebuildDynamics(beadX, y);
            }
            canvas.drawRoundRect(activeBounds, trackHeight, trackHeight, active);

            shine.setColor(Color.argb(112, 255, 255, 255));
            // This is a one-dp strip along the top of the fill, and its right end is clamped so it
            // never ends left of its start.
            RectF highlight = new RectF(inset + dp(2), y - trackHeight + dp(1),
                    Math.max(inset + dp(2), beadX - dp(2)), y - trackHeight + dp(2));
            canvas.drawRoundRect(highlight, dp(1), dp(1), shine);
            canvas.drawCircle(beadX, y, tracking ? dp(24) : dp(18), halo);
            // While a shader is set, only this color's alpha of 220 takes effect, scaling the
            // gradient; the smaller second circle overlaps the first and makes the center denser.
            bead.setColor(Color.argb(220, 226, 246, 255));
            canvas.drawCircle(beadX, y, tracking ? dp(10) : dp(9), bead);
            canvas.drawCircle(beadX, y, tracking ? dp(7) : dp(6), bead);
        }
    }

    /**
     * activeBounds takes its vertical extent from bounds, so onDraw must set bounds before calling
     * this.
     */
    private void rebuildDynamics(float beadX, float y) {
        activeBounds.set(bounds.left, y - bounds.height() * 0.5f, beadX, y + bounds.height() * 0.5f);
        active.setShader(new LinearGradient(bounds.left, y, beadX, y,
                new int[]{withAlpha(lighten(accent, 55), 192), withAlpha(accent, 238)},
                null, Shader.TileMode.CLAMP));
        // This radius has to match the one drawCircle uses in onDraw, so the gradient fades out
        // exactly at the circle's edge.
        float haloRadius = tracking ? dp(24) : dp(18);
        halo.setShader(new RadialGradient(beadX, y, haloRadius,
                new int[]{withAlpha(accent, tracking ? 72 : 44), Color.TRANSPARENT},
                null, Shader.TileMode.CLAMP));
        // The gradient center sits 3dp up and to the left of the bead, which gives an off-center
        // highlight.
        bead.setShader(new RadialGradient(beadX - dp(3), y - dp(3), dp(13),
                new int[]{Color.WHITE, withAlpha(accent, 246), withAlpha(accent, 165)},
                null, Shader.TileMode.CLAMP));
        drawnBeadX = beadX;
        drawnTracking = tracking;
        dynamicsDirty = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Tracking is toggled before the stock SeekBar handles the event, and that handler still
        // moves progress and supplies the return value.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                setTracking(true);
                break;
            case MotionEvent.ACTION_UP:
                setTracking(false);
                performClick();
                break;
            case MotionEvent.ACTION_CANCEL:
                setTracking(false);
                break;
        }
        return super.onTouchEvent(event);
    }

    private void setTracking(boolean value) {
        // An unchanged state returns early, so repeated events cost no redraw.
        if (tracking == value) return;
        tracking = value;
        dynamicsDirty = true;
        invalidate();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        return true;
    }

    private int dp(float value) {
        // Rounds to whole pixels: for example, 5dp at density 2.625 is 13.125, which rounds to 13.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private static int withAlpha(int color, int alpha) {
        // Alpha is clamped to 0..255, and the color's own alpha is discarded.
        return Color.argb(Math.max(0, Math.min(255, alpha)),
                Color.red(color), Color.green(color), Color.blue(color));
    }

    private static int lighten(int color, int amount) {
        // Adds the amount to each channel and caps it at 255, so rgb(200,100,30) lightened by 55
        // becomes rgb(255,155,85); the result is opaque.
        return Color.rgb(Math.min(255, Color.red(color) + amount),
                Math.min(255, Color.green(color) + amount),
                Math.min(255, Color.blue(color) + amount));
    }
}
