/*
 * Draws a square progress ring: a full track circle, a colored arc that starts at the top and
 * sweeps clockwise by the progress fraction, and optional center text that shrinks to fit inside
 * the ring. setProgress clamps its input, then either sets the drawn value at once or runs a
 * ValueAnimator whose listener writes the shared progress field and calls invalidate, so onDraw
 * reads the current animated value. targetProgress keeps the last requested value; getProgress
 * returns it, and detaching snaps the drawn value to it. Each color, stroke and text-size setter
 * calls invalidate.
 */
package com.evroria.crm.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import androidx.core.content.ContextCompat;

import com.evroria.crm.R;

/**
 * A simple donut/ring progress view that animates progress changes.
 *
 * - Draws a track ring and a colored progress ring.
 * - Supports animated updates via {@link #setProgress(float)}.
 * - Can show center text (for example "12 / 80" or "75%").
 * - Sizes are given in dp/sp and scale with screen density.
 */
public class TargetRingView extends View {
    /**
     * Content size used when the parent does not fix one; onMeasure adds padding to it.
     */
    private static final float DEFAULT_SIZE_DP = 96f;
    private static final float DEFAULT_STROKE_DP = 8f;
    private static final float DEFAULT_TEXT_SP = 18f;
    private static final long ANIM_DURATION_MS = 550L;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    private float strokePx;
    private float baseTextSizePx;
    /**
     * Value actually drawn; while an animation runs it lags behind targetProgress.
     */
    private float progress = 0f; // 0..1
    private float targetProgress = 0f; // last requested value
    private String centerText = "";
    /**
     * At most one animator is kept: cancelAnimation clears it before a new one starts and on
     * detach.
     */
    private ValueAnimator animator;

    public TargetRingView(Context context) {
        this(context, null);
    }

    public TargetRingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TargetRingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        strokePx = dp(DEFAULT_STROKE_DP);
        baseTextSizePx = sp(DEFAULT_TEXT_SP);

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokePx);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);

        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokePx);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif-black", Typeface.NORMAL));
        textPaint.setTextSize(baseTextSizePx);

        // The three lookups are in one try block, so if any throws, track and progress take these
        // fallback colors and text keeps this hard-coded default.
        int text = 0xFF0B1220;
        int track;
        int prog;
        try {
            track = ContextCompat.getColor(context, R.color.hairline);
            prog = ContextCompat.getColor(context, R.color.primary);
            text = ContextCompat.getColor(context, R.color.text_primary);
        } catch (Exception ex) {
            track = 0xFFE6EAF0;
            prog = 0xFF1D4ED8;
        }

        trackPaint.setColor(track);
        progressPaint.setColor(prog);
        textPaint.setColor(text);

        // Preview values for the layout editor, where no caller sets progress.
        if (isInEditMode()) {
            progress = 0.15f;
            targetProgress = 0.15f;
            centerText = "12/80";
        }
    }

    /**
     * Set progress as a fraction in [0..1] with animation.
     */
    public void setProgress(float p) {
        setProgress(p, true);
    }

    /**
     * Set progress with or without animation.
     */
    public void setProgress(float p, boolean animate) {
        // NaN and values below zero become 0, values above one become 1: for example 1.4 gives 1
        // and -0.2 gives 0.
        float clamped = clamp01(p);
        targetProgress = clamped;

        // Cancelling first freezes progress where the old animation stopped, so the new one starts
        // there: a 0.2 to 0.8 run cut off at 0.5, then asked for 0.3, animates 0.5 to 0.3.
        cancelAnimation();
        // Changes under 0.001, and views not yet attached to a window, skip the animator and take
        // the value at once.
        if (!animate || Math.abs(clamped - progress) < 0.001f || !isAttachedToWindow()) {
            progress = clamped;
            invalidate();
            return;
        }

        animator = ValueAnimator.ofFloat(progress, clamped);
        animator.setDuration(ANIM_DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(anim -> {
            Object v = anim.getAnimatedValue();
            // Only a Float value updates the drawn progress; anything else is ignored.
            if (v instanceof Float) {
                progress = (Float) v;
                invalidate();
            }
        });
        animator.start();
    }

    /**
     * Get the target progress (0..1) requested by last setProgress call.
     */
    public float getProgress() {
        // Mid-animation this already holds the final value, not the one on screen.
        return targetProgress;
    }

    /**
     * Set text inside center circle (for example "12/80", "75%").
     */
    public void setCenterText(String text) {
        centerText = text == null ? "" : text;
        invalidate();
    }

    public String getCenterText() {
        return centerText;
    }

    /**
     * Set all colors at once.
     */
    public void setColors(int trackColor, int progressColor, int textColor) {
        trackPaint.setColor(trackColor);
        progressPaint.setColor(progressColor);
        textPaint.setColor(textColor);
        invalidate();
    }

    /** Set ring track color. */
    public void setTrackColor(int color) {
        trackPaint.setColor(color);
        invalidate();
    }

    /** Set ring progress color. */
    public void setProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    /** Set center text color. */
    public void setTextColor(int color) {
        textPaint.setColor(color);
        invalidate();
    }

    /** Set ring stroke width in DP units. */
    public void setStrokeWidthDp(float dpValue) {
        // Floored at 1dp; both paints share the width so the arc lies exactly on the track.
        strokePx = dp(Math.max(1f, dpValue));
        trackPaint.setStrokeWidth(strokePx);
        progressPaint.setStrokeWidth(strokePx);
        invalidate();
    }

    /** Set base center-text size in SP units. */
    public void setTextSizeSp(float spValue) {
        // Floored at 6sp; onDraw resets the paint to this base size on every frame before fitting.
        baseTextSizePx = sp(Math.max(6f, spValue));
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int defaultSize = Math.round(dp(DEFAULT_SIZE_DP));
        int desiredW = getPaddingLeft() + defaultSize + getPaddingRight();
        int desiredH = getPaddingTop() + defaultSize + getPaddingBottom();

        // resolveSize honours exact and at-most specs, and taking the smaller side keeps the view
        // square: a 1080px-wide exact spec with a smaller wrap height yields that height for both
        // sides.
        int w = resolveSize(desiredW, widthMeasureSpec);
        int h = resolveSize(desiredH, heightMeasureSpec);
        int size = Math.min(w, h);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int availW = getWidth() - getPaddingLeft() - getPaddingRight();
        int availH = getHeight() - getPaddingTop() - getPaddingBottom();
        if (availW <= 0 || availH <= 0) {
            return;
        }

        float cx = getPaddingLeft() + availW / 2f;
        float cy = getPaddingTop() + availH / 2f;
        float half = strokePx / 2f;
        // Half the stroke is subtracted so its outer edge stays inside the padding: 300px
        // available with a 24px stroke gives radius 138 and outer edge 150.
        float radius = Math.min(availW, availH) / 2f - half;
        if (radius <= 0f) {
            return;
        }

        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

        canvas.drawArc(arcRect, 0f, 360f, false, trackPaint);

        float p = clamp01(progress);
        if (p > 0f) {
            // Near-full sweeps snap to 360 so the ring closes with no gap from float rounding; -90
            // below starts the arc at twelve o'clock.
            float sweep = 360f * p;
            if (sweep > 359.9f) {
                sweep = 360f;
            }
            canvas.drawArc(arcRect, -90f, sweep, false, progressPaint);
        }

        if (!centerText.isEmpty()) {
            // Diameter inside the stroke; text may use 82% of it, e.g. radius 138 and half 12 give
            // 252 and 206.6.
            float innerDiameter = (radius - half) * 2f;
            float maxWidth = innerDiameter * 0.82f;
            textPaint.setTextSize(baseTextSizePx);

            float tw = textPaint.measureText(centerText);
            if (tw > maxWidth && tw > 0f) {
                // Scales in proportion with an 8sp floor: text 300px wide at 54px size with a
                // 206.6px limit becomes about 37.2px.
                float scaled = Math.max(sp(8f), baseTextSizePx * (maxWidth / tw));
                textPaint.setTextSize(scaled);
            }

            // Ascent is negative and descent positive, so subtracting their average centres the
            // glyphs vertically on cy.
            float baseline = cy - ((textPaint.ascent() + textPaint.descent()) / 2f);
            canvas.drawText(centerText, cx, baseline, textPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimation();
        // A reattached view then shows the last requested value instead of a half-finished one.
        progress = targetProgress;
        super.onDetachedFromWindow();
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private static float clamp01(float v) {
        // NaN fails every comparison below, so it needs this explicit check.
        if (Float.isNaN(v)) {
            return 0f;
        }
        if (v < 0f) {
            return 0f;
        }
        if (v > 1f) {
            return 1f;
        }
        return v;
    }

    private float dp(float value) {
        // Uses the current display metrics, so sizes follow screen density; the sp variant also
        // follows the user's font scale.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getResources().getDisplayMetrics()
        );
    }

    private float sp(float value) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                value,
                getResources().getDisplayMetrics()
        );
    }
}
