/*
 * The bounds are reduced to min and range at construction; setters and touches then work only on
 * the two normalized positions. onDraw maps those positions to pixels inset by thumbRadius, so the
 * thumbs never clip at the edges. onTouchEvent maps pixels back, moves one thumb and reports both
 * values, converted back to the bounds' own Number type. The listener fires on every down and
 * move, not only when the gesture ends.
 */
package br.com.a5.lets.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import br.com.a5.lets.R;

/**
 * A bar with two thumbs that select a range within [absoluteMin, absoluteMax]. The selection is
 * kept as two positions in [0, 1], so an empty range (absoluteMin == absoluteMax) needs no
 * division. A touch moves the nearest thumb; dragging it past the other one carries on with the
 * other thumb, so the selection stays ordered.
 */
public class RangeSeekBar<T extends Number> extends View {

    private final T absoluteMin;
    private final double min;
    /**
     * Zero when both bounds are equal; normalize checks this before dividing.
     */
    private final double range;
    private final float thumbRadius;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int color;
    private double normalizedMin = 0d;
    private double normalizedMax = 1d;
    /**
     * Which thumb the current gesture moves; chosen on ACTION_DOWN and swapped when one thumb is
     * dragged past the other.
     */
    private boolean draggingMin;
    private OnRangeSeekBarChangeListener<T> listener;

    public RangeSeekBar(T absoluteMin, T absoluteMax, Context context) {
        super(context);
        this.absoluteMin = absoluteMin;
        min = absoluteMin.doubleValue();
        range = absoluteMax.doubleValue() - min;
        float density = context.getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        paint.setStrokeWidth(3 * density);
        color = context.getResources().getColor(R.color.lets_color);
    }

    public void setSelectedMinValue(T value) {
        // Capped at normalizedMax so the min never passes the max; e.g. bounds 0..200 and value 50
        // give 0.25.
        normalizedMin = Math.min(normalize(value, 0d), normalizedMax);
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        // Kept at or above normalizedMin; with equal bounds the max sits at 1 while the min sits
        // at 0.
        normalizedMax = Math.max(normalize(value, 1d), normalizedMin);
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    private double normalize(T value, double ifEmpty) {
        return range == 0 ? ifEmpty : clamp((value.doubleValue() - min) / range);
    }

    private static double clamp(double value) {
        return Math.max(0d, Math.min(1d, value));
    }

    /**
     * The value at a normalized position, of the same Number type as absoluteMin.
     */
    @SuppressWarnings("unchecked")
    private T valueAt(double normalized) {
        // E.g. min 10, range 90 and position 0.5 give 55.0, which an Integer bar reports as 55.
        double value = min + normalized * range;
        Number number;
        if (absoluteMin instanceof Integer) {
            // Rounded to the nearest value rather than cut, so position 0.995 on bounds 0..100
            // gives 100, not 99.
            number = (int) Math.round(value);
        } else if (absoluteMin instanceof Long) {
            number = Math.round(value);
        } else if (absoluteMin instanceof Float) {
            number = (float) value;
        } else {
            number = value;
        }
        return (T) number;
    }

    private float toScreen(double normalized) {
        // E.g. width 200 and radius 20 map 0 to x = 20 and 1 to x = 180.
        return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
    }

    private double toNormalized(float x) {
        float span = getWidth() - 2 * thumbRadius;
        // Before layout the width is 0, so the span is not positive and every touch maps to 0.
        return span <= 0 ? 0d : clamp((x - thumbRadius) / span);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height defaults to four thumb radii, twice the thumb's diameter.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (thumbRadius * 4), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        float minX = toScreen(normalizedMin);
        float maxX = toScreen(normalizedMax);
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(thumbRadius, y, getWidth() - thumbRadius, y, paint);
        paint.setColor(color);
        canvas.drawLine(minX, y, maxX, y, paint);
        canvas.drawCircle(minX, y, thumbRadius, paint);
        canvas.drawCircle(maxX, y, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        double x = toNormalized(event.getX());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // On a tie the max thumb is taken, so when both thumbs share one spot, dragging left
            // swaps to the min thumb below.
            draggingMin = Math.abs(x - normalizedMin) < Math.abs(x - normalizedMax);
            // Keeps a scrolling parent from taking over the gesture while a thumb is dragged.
            getParent().requestDisallowInterceptTouchEvent(true);
        } else if (event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            // Up, cancel and other actions are consumed without moving a thumb.
            return true;
        }
        // E.g. min 0.2, max 0.5, min dragged to 0.7: min stops at 0.5 and the max thumb follows to
        // 0.7.
        if (draggingMin && x > normalizedMax) {
            normalizedMin = normalizedMax;
            draggingMin = false;
        } else if (!draggingMin && x < normalizedMin) {
            normalizedMax = normalizedMin;
            draggingMin = true;
        }
        if (draggingMin) {
            normalizedMin = x;
        } else {
            normalizedMax = x;
        }
        invalidate();
        if (listener != null) {
            // Both values are reported on each event, even if only one of them changed.
            listener.onRangeSeekBarValuesChanged(this, valueAt(normalizedMin), valueAt(normalizedMax));
        }
        return true;
    }

    public interface OnRangeSeekBarChangeListener<T> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
    }
}
