/*
 * Lays out every adapter item side by side in one row, each measured at its own width and the
 * view's full height, shifted left by a scroll offset. Dragging adds the gesture distance to the
 * offset and requests layout. onLayout then rebuilds all children from the adapter and clamps the
 * offset to the content width. The data observer and setAdapter also only request layout, so every
 * change goes through that same rebuild. All touches are intercepted and fed to the gesture
 * detector, which maps a tap to the child under its x coordinate.
 */
package com.dorririx.zmonitor2.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * An AdapterView that shows its adapter's views in one row, scrolled sideways by dragging; a tap
 * on a view is reported to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * Pixels scrolled from the left edge; onLayout clamps it to 0..content width minus view width.
     */
    private int offset;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            requestLayout();
        }
    };
    private final GestureDetector gestures;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The detector delivers the later scroll and tap events only when the down event
                // is consumed.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // dx is positive when the finger moves left, so a larger offset shows content
                // further to the right.
                offset += (int) dx;
                requestLayout();
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                for (int i = 0; i < getChildCount(); i++) {
                    View child = getChildAt(i);
                    // The child index equals the adapter position, because onLayout adds exactly
                    // one child per item in adapter order.
                    if (e.getX() >= child.getLeft() && e.getX() < child.getRight())
                        return performItemClick(child, i, adapter.getItemId(i));
                }
                return false;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        // A new adapter starts scrolled to its left edge.
        offset = 0;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Every layout drops all children and asks the adapter for fresh views with no
        // convertView, so nothing is recycled between passes.
        removeAllViewsInLayout();
        if (adapter == null) return;
        int height = bottom - top, total = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View child = adapter.getView(i, null, this);
            LayoutParams lp = child.getLayoutParams();
            addViewInLayout(child, -1, lp != null ? lp : generateDefaultLayoutParams(), true);
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            total += child.getMeasuredWidth();
        }
        // Example: items totalling 900 px in a 600 px view allow offsets 0..300, so 450 becomes
        // 300 and -20 becomes 0. When the content is narrower than the view, min goes negative and
        // max turns it into 0.
        offset = Math.max(0, Math.min(offset, total - (right - left)));
        int x = -offset;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(x, 0, x + child.getMeasuredWidth(), height);
            x += child.getMeasuredWidth();
        }
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Because every event is intercepted, child views never get their own touches; taps reach
        // them only through onSingleTapUp and performItemClick.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return gestures.onTouchEvent(ev);
    }
}
