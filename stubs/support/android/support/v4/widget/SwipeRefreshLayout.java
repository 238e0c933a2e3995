// Stand-in for the Android support library's SwipeRefreshLayout (no reachable registry serves it):
// a pull down while its list is at the top calls onRefresh().
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Fires onRefresh once a pull from the top passes 64dp and is released; unlike the support
 * library, it draws no spinner, and a pull does not set refreshing, which only setRefreshing
 * stores.
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private float downY;
    private final float pullDistance;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = 64 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    private boolean atTop() {
        return getChildCount() == 0 || !getChildAt(0).canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
            return false;
        }
        return e.getAction() == MotionEvent.ACTION_MOVE && atTop() && e.getY() - downY > pullDistance / 4;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            downY = e.getY();
        } else if (e.getAction() == MotionEvent.ACTION_UP && atTop() && e.getY() - downY >= pullDistance
                && !refreshing && listener != null) {
            listener.onRefresh();
        }
        return true;
    }
}
