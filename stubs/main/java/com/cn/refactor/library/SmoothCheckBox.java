/*
 * A small stand-in replacement for the SmoothCheckBox library's
 * com.cn.refactor.library.SmoothCheckBox, written for this project from its callers. A round check
 * box: an outlined circle when unchecked, a filled circle with a tick when checked.
 */
package com.cn.refactor.library;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Checkable;

public class SmoothCheckBox extends View implements Checkable {
    private static final int DEFAULT_SIZE_DP = 22;
    private static final long ANIMATION_DURATION = 250;

    private boolean checked;
    /** 0 drawn unchecked, 1 drawn checked; in between while animating. */
    private float progress;
    private ValueAnimator animator;
    private OnCheckedChangeListener onCheckedChangeListener;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path tickPath = new Path();

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SmoothCheckBox checkBox, boolean isChecked);
    }

    public SmoothCheckBox(Context context) {
        this(context, null);
    }

    public SmoothCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only View receives the attribute set, so XML attributes for colours, stroke width or
     * animation duration have no effect in this stub, whereas the library's SmoothCheckBox reads
     * its own attributes for these.
     */
    public SmoothCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);

        float stroke = dp(1.5f);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(stroke);
        strokePaint.setColor(Color.parseColor("#DFDFDF"));
        tickPaint.setStyle(Paint.Style.STROKE);
        tickPaint.setStrokeWidth(dp(2));
        tickPaint.setStrokeCap(Paint.Cap.ROUND);
        tickPaint.setStrokeJoin(Paint.Join.ROUND);
        tickPaint.setColor(Color.WHITE);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked, true);
    }

    @Override
    public void setChecked(boolean checked) {
        setChecked(checked, false);
    }

    /**
     * Sets the state, drawn at once or, with animate, over a short animation. A change of state is
     * reported to the OnCheckedChangeListener; setting the state it already has reports nothing.
     */
    public void setChecked(boolean checked, boolean animate) {
        if (checked == this.checked) {
            return;
        }
        this.checked = checked;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        float target = checked ? 1f : 0f;
        if (animate) {
            animator = ValueAnimator.ofFloat(progress, target);
            animator.setDuration(ANIMATION_DURATION);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    progress = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            progress = target;
            invalidate();
        }
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, checked);
        }
    }

    @Override
    public boolean performClick() {
        toggle();
        return super.performClick();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) dp(DEFAULT_SIZE_DP);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec),
                resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float cx = getPaddingLeft() + width / 2;
        float cy = getPaddingTop() + height / 2;
        float radius = Math.min(width, height) / 2 - strokePaint.getStrokeWidth() / 2;
        if (radius <= 0) {
            return;
        }

        // Unchecked: a white circle with a grey outline.
        fillPaint.setColor(Color.WHITE);
        canvas.drawCircle(cx, cy, radius, fillPaint);
        canvas.drawCircle(cx, cy, radius, strokePaint);

        if (progress > 0) {
            // Checked: a filled circle growing from the centre, then the tick.
            fillPaint.setColor(Color.parseColor("#FB4846"));
            canvas.drawCircle(cx, cy, radius * progress, fillPaint);

            tickPath.reset();
            tickPath.moveTo(cx - radius * 0.45f, cy + radius * 0.02f);
            tickPath.lineTo(cx - radius * 0.12f, cy + radius * 0.35f);
            tickPath.lineTo(cx + radius * 0.48f, cy - radius * 0.3f);
            tickPaint.setAlpha((int) (255 * progress));
            canvas.drawPath(tickPath, tickPaint);
        }
    }

    private float dp(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }
}
