package br.com.a5.lets.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * A ViewPager for list rows, which are filled before the list attaches them to the window. It
 * tells whether it is attached and runs a one-shot listener when it next gets attached.
 */
public class ListViewPager extends ViewPager {

    private boolean attached;
    private OnAttachedToWindowListener onAttachedToWindowListener;

    public ListViewPager(Context context) {
        super(context);
    }

    public ListViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isAttached() {
        return attached;
    }

    public void setOnAttachedToWindowListener(OnAttachedToWindowListener listener) {
        onAttachedToWindowListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // Dropped once run, so a later re-attach cannot bring back the data of a recycled row.
        if (onAttachedToWindowListener != null) {
            OnAttachedToWindowListener listener = onAttachedToWindowListener;
            onAttachedToWindowListener = null;
            listener.onAttachedToWindow();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        super.onDetachedFromWindow();
    }

    public interface OnAttachedToWindowListener {
        void onAttachedToWindow();
    }
}
