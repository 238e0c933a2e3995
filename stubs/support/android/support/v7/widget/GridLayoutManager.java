// Stand-in for the Android support library's GridLayoutManager: the items of the stand-in RecyclerView in N columns.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    public GridLayoutManager(Context context, int spanCount) {
        super(spanCount);
    }
}
