/*
 * Reports the lowest and highest adapter positions among the RecyclerView's children that overlap
 * its padded area along the layout manager's scroll axis. Both public finders share one scan over
 * the attached children, told apart by a boolean. The static factory only wraps the view, so each
 * query reads the layout manager as it is at that moment.
 */
package com.dorririx.zmonitor2.util;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Finds the first and last adapter positions shown in a RecyclerView, whatever its layout manager.
 */
public class RecyclerViewPositionHelper {
    private final RecyclerView recyclerView;

    private RecyclerViewPositionHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public static RecyclerViewPositionHelper createHelper(RecyclerView recyclerView) {
        return new RecyclerViewPositionHelper(recyclerView);
    }

    public int findFirstVisibleItemPosition() {
        return findVisible(true);
    }

    public int findLastVisibleItemPosition() {
        return findVisible(false);
    }

    // Lowest (first) or highest adapter position among the children inside the visible area.
    private int findVisible(boolean first) {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        if (lm == null) return RecyclerView.NO_POSITION;
        // A manager that cannot scroll vertically is measured horizontally, so a row that scrolls
        // sideways compares left and right edges instead of top and bottom.
        OrientationHelper helper = lm.canScrollVertically()
                ? OrientationHelper.createVerticalHelper(lm) : OrientationHelper.createHorizontalHelper(lm);
        int found = RecyclerView.NO_POSITION;
        for (int i = 0; i < lm.getChildCount(); i++) {
            View child = lm.getChildAt(i);
            // A child counts when any part of it overlaps: with a padded area of 0..1000, a child
            // from 990 to 1100 counts and one starting at 1000 does not. Decorated edges include
            // item decorations.
            if (child == null || helper.getDecoratedStart(child) >= helper.getEndAfterPadding()
                    || helper.getDecoratedEnd(child) <= helper.getStartAfterPadding()) continue;
            int pos = recyclerView.getChildAdapterPosition(child);
            // Children need not be attached in adapter order, so the minimum or maximum is kept
            // rather than taking the first or last child; children with no adapter position are
            // skipped, and NO_POSITION comes back if none qualify.
            if (pos != RecyclerView.NO_POSITION && (found == RecyclerView.NO_POSITION || (first ? pos < found : pos > found)))
                found = pos;
        }
        return found;
    }
}
