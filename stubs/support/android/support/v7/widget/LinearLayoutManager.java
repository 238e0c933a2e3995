// Stand-in for the Android support library's LinearLayoutManager: one item a row in the stand-in RecyclerView.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = 1;

    /**
     * Orientation and reverseLayout are ignored: always one vertical, unreversed column.
     */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(1);
    }

    LinearLayoutManager(int spanCount) {
        super(spanCount);
    }

    public int getItemCount() {
        return recyclerView == null ? 0 : recyclerView.itemViews.size();
    }

    /** The adapter position of the last item whose top is inside the visible part of the list. */
    public int findLastVisibleItemPosition() {
        return recyclerView == null ? -1 : recyclerView.lastVisiblePosition();
    }
}
