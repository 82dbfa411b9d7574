/*
 * Grid layout manager that can raise the span count above the requested column count so that
 * columns on the actual RecyclerView keep roughly the width they would have on the full screen.
 * The RecyclerView is held weakly from attach to detach. When it has no width yet, the calculation
 * is put off to a one-time global layout listener. The requested count is stored in columnCount,
 * and computed counts are applied through super.setSpanCount so they never replace it.
 */
package com.FenveRex.sansinternet;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A one-shot listener: it removes itself on its first call, so it fires once per registration.
     * Before Jelly Bean the older remove method name is used.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Holds the view strongly until the listener has fired and removed itself.
         */
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // The computed count is applied without becoming the next starting point.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }

    /**
     * Weak so the manager does not keep a detached view alive; while it is empty, computeSpanCount
     * returns columnCount unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Target width is screen width divided by columnCount, and the search tries columnCount up to
     * columnCount+8 columns, never fewer. For example, with a view width of 2400, a screen width
     * of 1200 and 3 columns, the target is 400; the diffs for 3 to 7 columns are 400, 200, 80, 0
     * and 58, so the search stops at 7 and returns 6.
     */
    protected final int computeSpanCount(int columnCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return columnCount;

        } else if (recyclerView.getWidth() == 0) {
            // recalculate once the view has been laid out
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));

            return columnCount;

        } else {
            Context context = recyclerView.getContext();

            if (ScreenUtils.shouldAdjustColumns(context)) {
                final int width = recyclerView.getWidth();
                final int absoluteColumnWidth = ScreenUtils.getScreenWidth(context) / columnCount;
                int bestColumnCount = columnCount;
                int lastDiff = Integer.MAX_VALUE;
                int smallestDiff = Integer.MAX_VALUE;

                // try up to 8 extra columns, stopping once the difference grows again
                for (int i = 0; i < 9; i++) {
                    int columns = columnCount + i;
                    int diff = Math.abs((width / columns) - absoluteColumnWidth);

                    if (diff < smallestDiff) {
                        smallestDiff = diff;
                        bestColumnCount = columns;
                    } else if (diff > lastDiff) {
                        return bestColumnCount;
                    }

                    lastDiff = diff;
                }

                return bestColumnCount;
            }

            return columnCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        // Applied through super so that attaching does not overwrite the requested columnCount.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // A span count set from outside becomes the starting point of later searches; the computed
        // ones are applied through super, so a narrower list can go back to fewer columns.
        this.columnCount = spanCount;
    }
}
