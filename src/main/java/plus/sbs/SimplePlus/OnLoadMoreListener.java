/*
 * Called by HistoryAdapter when its last row comes into view.
 */
package plus.sbs.SimplePlus;

public interface OnLoadMoreListener {
    void onLoadMore();
}
