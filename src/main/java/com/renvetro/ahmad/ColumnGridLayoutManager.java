package com.renvetro.ahmad;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout that picks a column count so that the column width comes as
 * close as possible to the value returned by DisplayUtils#getScreenHeight(...)
 * divided by the default span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference keeps a detached RecyclerView from being held here. When it is empty,
     * computeSpanCount returns its argument.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    protected int spanCount;

    /** The count given to the constructor; each recomputation measures cells against it. */
    protected final int defaultSpanCount;

    public ColumnGridLayoutManager(Context context, int defaultSpanCount) {

        super(context, defaultSpanCount);
        this.defaultSpanCount = defaultSpanCount;
    }

    protected final int computeSpanCount(int defaultSpanCount) {

        int rslt = defaultSpanCount;

        RecyclerView recyclerView = recyclerRef.get();
        if (null == recyclerView) {
            // do nothing
        } else if (recyclerView.getWidth() == 0) {
            // getWidth returns zero if the view hasn't been measured yet;
            // so set up a global layout listener to update the spanCount
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            viewTreeObserver.addOnGlobalLayoutListener(new SpanUpdateListener(recyclerView));
        } else {
            Context context = recyclerView.getContext();
            // In portrait the default span count is kept.
            if (DisplayUtils.isLandscape(context)) {
                int cellHeight = DisplayUtils.getScreenHeight(context) / rslt;
                int width = recyclerView.getWidth();
                int lastDistToHeight = Integer.MAX_VALUE;
                int bestDistToHeight = Integer.MAX_VALUE;
                // At most 9 counts are tried, starting from the default, and the search stops once
                // the distance starts growing. Example: screen height 1080 and default 3 give
                // cellHeight 360. With width 1920, counts 3, 4, 5 and 6 give distances 280, 120,
                // 24 and 40. 40 is larger than 24, so the search stops and the result is 5.
                for (int spanCount = defaultSpanCount; (spanCount - defaultSpanCount) < 9; spanCount++) {
                    int cellWidth = width / spanCount;
                    int distToHeight = Math.abs(cellWidth - cellHeight); // 0 == perfect match
                    if (distToHeight < bestDistToHeight) {
                        rslt = spanCount;
                        bestDistToHeight = distToHeight;
                    } else if (distToHeight > lastDistToHeight) { // The distance grows again, so stop searching
                        break;
                    }
                    lastDistToHeight = distToHeight;
                }
            }
        }

        return rslt;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {

        super.onAttachedToWindow(recyclerView);

        recyclerRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(defaultSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {

        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {

        super.setSpanCount(spanCount);
        // This mirrors the count given to super.
        this.spanCount = spanCount;
    }

    protected final class SpanUpdateListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanUpdateListener(RecyclerView recyclerView) {

            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it runs once per registration. Before
                // JELLY_BEAN only the deprecated method name exists.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(defaultSpanCount));
        }
    }
}
