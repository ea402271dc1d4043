/*
 * Keeps a grid's column count matched to the RecyclerView's measured width. The count passed to
 * setSpanCount is stored as the ideal count, and an adjusted count derived from it goes to the
 * superclass. The adjustment runs when the view attaches to the window, and once more after the
 * next global layout if the width was still zero then. The RecyclerView is held weakly and cleared
 * on detach, so the adjustment falls back to the ideal count whenever no view is attached.
 */
package com.cylevel.com;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * The ideal column count; calculateSpanCount reads it, and only the setSpanCount override
     * writes it.
     */
    protected int spanCount;
    /**
     * Starts empty, so calculateSpanCount returns the ideal count unchanged until a view is
     * attached.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }
    
    @Override
    public void setSpanCount (int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount; //used later to call setSpanCount
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        int newSpanCount = calculateSpanCount(spanCount); //spanCount before RecyclerView widths known = ideal spanCount
        // Calls the superclass's setSpanCount, so the ideal count stays for later recalculations.
        super.setSpanCount(newSpanCount);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Clearing the reference means a listener firing after detach leaves the ideal count in
        // place instead of sizing against a detached view.
        this.recyclerView = new WeakReference<RecyclerView>(null);
    }
    
    //side effect: may register a ViewTreeObserver.OnGlobalLayoutListener
    protected final int calculateSpanCount(int idealSpanCount) {
        final RecyclerView recyclerView = this.recyclerView.get();
        int newSpanCount;
        if (recyclerView == null) {
            newSpanCount = idealSpanCount;
        } else if (recyclerView.getWidth() == 0) { //if width of recyclerView not yet available
            // The width is unknown until layout runs, so the adjusted count is worked out later by
            // the listener, which uses the stored ideal count.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            newSpanCount = idealSpanCount; //not known
        } else {
            final Context context = recyclerView.getContext();
            if (ScreenUtils.isColumnAdjustmentEnabled(context)) {
                //pick the span count whose card width comes closest to the ideal card width
                final int orientationAgnosticCardWidth = ScreenUtils.getSmallestWidth(context) / idealSpanCount;
                final int variance = 9;
                int bestSpan = idealSpanCount;
                int bestSpanDiff = Integer.MAX_VALUE;
                int previousSpanDiff = bestSpanDiff;
                // Only counts from the ideal up to ideal+8 are tried, so the result is never below
                // the ideal. The loop stops early once the difference starts growing.
                for (int span = idealSpanCount; span < idealSpanCount + variance; span++) {
                    // Integer division, so each card width is rounded down before the comparison.
                    int spanDiff = Math.abs((recyclerView.getWidth() / span) - orientationAgnosticCardWidth);
                    if (spanDiff < bestSpanDiff) {
                        bestSpan = span;
                        bestSpanDiff = spanDiff;
                    } else if(spanDiff > previousSpanDiff) {
                        break;
                    }
                    previousSpanDiff = spanDiff;
                }
                newSpanCount = bestSpan;
            } else {
                newSpanCount = idealSpanCount;
            }
        }
        return (newSpanCount);
    }

    /**
     * Runs once: it unregisters itself on the first global layout, then recalculates from the
     * stored ideal count.
     */
    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView view;

        public SpanCountLayoutListener(RecyclerView view) {
            this.view = view;
        }

        @Override
        public final void onGlobalLayout() {
            // Before API 16 the removal method has the older name removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Uses the superclass setter for the same reason as on attach, so the ideal count is
            // kept. The width is known by now, so the adjustment can apply.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
