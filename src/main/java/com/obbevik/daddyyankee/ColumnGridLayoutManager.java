package com.obbevik.daddyyankee;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid layout manager that, on large screens, picks the span count whose column width comes
 * closest to the screen width divided by the requested span count.  On other screens the
 * requested span count is used unchanged.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * The span count that was set most recently.
     */
    protected int spanCount;

    /**
     * The span count given to the constructor, from which every search starts.
     */
    protected final int requestedSpanCount;

    /**
     * A weak reference keeps the layout manager from holding on to the recycler view. It is empty
     * while detached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;




    /**
     * Starts with an empty reference to the recycler view; see onAttachedToWindow and
     * onDetachedFromWindow.
     */
    public ColumnGridLayoutManager (Context context, int spanCount) {
        super(context, spanCount);

        requestedSpanCount = spanCount;
        recyclerViewRef = new WeakReference<>(null);
    }




    /**
     * Computes the span count for the recycler view to which this layout manager is attached,
     * starting the search at the given span count.
     */
    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        } else if (recyclerView.getWidth() == 0) {
            // the recycler view has not been laid out yet;  use an on global layout
            // listener so we can compute the span count later.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountListener(recyclerView));
            return spanCount;
        } else {
            Context context = recyclerView.getContext();
            if (!ScreenUtils.isLargeScreen(context)) {
                // other screens keep the given span count.
            } else {
                // try the given span count and the next eight larger ones, looking for the
                // column width closest to the screen width divided by the given span count.
                int width = recyclerView.getWidth();
                // spanCount must be above zero. For example, with a screen of 1200 and spanCount 2
                // the ideal width is 600. A recycler width of 2400 then gives diffs of 600, 200, 0
                // and 120 for 2 to 5 columns, so 4 is returned.
                int idealColumnWidthForScreen = ScreenUtils.getScreenWidth(context) / spanCount;

                // The loop tests nine counts, spanCount through spanCount + 8.
                int maxSpanCount = spanCount + 9;

                int minSpanCount = spanCount;
                int minDiff = Integer.MAX_VALUE;
                int lastDiff = minDiff;
                for (int loopSpanCount = spanCount; loopSpanCount < maxSpanCount; loopSpanCount++) {
                    int loopColumnWidth = width / loopSpanCount;
                    int loopDiff = Math.abs(loopColumnWidth - idealColumnWidthForScreen);

                    if (loopDiff < minDiff) {
                        minSpanCount = loopSpanCount;
                        minDiff = loopDiff;
                    } else if (loopDiff > lastDiff) {
                        // the difference is growing again;  return the span count with the
                        // smallest difference found so far.
                        return minSpanCount;
                    }

                    // save the last diff so we can see whether the difference grows
                    // at the next loop iteration.
                    lastDiff = loopDiff;
                }

                return minSpanCount;
            }
        }

        return spanCount;
    }




    /**
     * Overrides to recompute the spanCount for the attached recycler view.
     * See onGlobalLayout in this class's SpanCountListener.
     */
    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);

        recyclerViewRef = new WeakReference<>(view);

        // The search starts from the requested span count, so a reattached view gets the same
        // count again.
        setSpanCount(computeSpanCount(requestedSpanCount));
    }




    /**
     * Overrides to clear the reference to the recycler view to which this layout manager
     * was attached.
     */
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }




    /**
     * Overrides to set {@link #spanCount} to the span count in use.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the field in step with the count actually in use.
        this.spanCount = spanCount;
    }




    /**
     * The on global layout listener used to adjust the span count when the recycler view's width
     * gets computed.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {
        /**
         * The listener holds a strong reference to the view until it removes itself in
         * onGlobalLayout.
         */
        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener is only available from API 16 (JellyBean);
            // older versions use removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // This cast assumes the recycler view's layout manager is a GridLayoutManager. The
            // count is computed from this outer instance's state.
            GridLayoutManager layoutManager = (GridLayoutManager)recyclerView.getLayoutManager();
            // If the width is still 0, computeSpanCount registers a new listener and keeps the
            // requested count.
            layoutManager.setSpanCount(computeSpanCount(requestedSpanCount));
        }
    }
}
