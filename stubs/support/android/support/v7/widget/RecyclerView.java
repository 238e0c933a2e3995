// Stand-in for the Android support library's RecyclerView (no reachable registry serves it): a
// ScrollView that shows every item of its adapter as a child, one column or a grid of N columns,
// hands touch events to its item-touch listeners and scroll changes to its scroll listeners.
package android.support.v7.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out every adapter item at once, with no recycling: each rebuild clears the content column
 * and calls onCreateViewHolder and onBindViewHolder for all positions, unlike the support library,
 * which binds only visible items and reuses holders.
 */
public class RecyclerView extends ScrollView {

    public abstract static class Adapter<VH extends ViewHolder> {
        private RecyclerView attached;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (attached != null) attached.rebuild();
        }

        /**
         * Unlike the support library, which updates one position, insert and remove both rebuild
         * every item view.
         */
        public final void notifyItemInserted(int position) {
            notifyDataSetChanged();
        }

        public final void notifyItemRemoved(int position) {
            notifyDataSetChanged();
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        final int spanCount;
        RecyclerView recyclerView;

        LayoutManager(int spanCount) {
            this.spanCount = spanCount;
        }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        /**
         * This stub never calls this method, which the support library calls when a child asks its
         * parent not to intercept.
         */
        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }

    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    private final LinearLayout content;
    private Adapter adapter;
    private LayoutManager layoutManager;
    final List<View> itemViews = new ArrayList<>();
    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private OnItemTouchListener activeTouchListener;
    private MotionEvent lastEvent;
    private int lastAction;
    private boolean lastHandled;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * The flag is ignored here; the support library uses it to skip relayout when the adapter
     * changes.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        layout.recyclerView = this;
        rebuild();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    /**
     * Unlike the support library, a null adapter throws here, since it is dereferenced at once.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.attached = this;
        rebuild();
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        content.removeAllViews();
        itemViews.clear();
        if (adapter == null) return;
        int span = layoutManager == null ? 1 : layoutManager.spanCount;
        LinearLayout row = null;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            if (span > 1 && i % span == 0) {
                row = new LinearLayout(getContext());
                row.setWeightSum(span);
                content.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            ViewGroup parent = span > 1 ? row : content;
            ViewHolder holder = adapter.onCreateViewHolder(parent, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            if (span > 1) {
                parent.addView(holder.itemView, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            } else {
                parent.addView(holder.itemView);
            }
            itemViews.add(holder.itemView);
        }
    }

    private Rect boundsOf(View item) {
        Rect rect = new Rect(0, 0, item.getWidth(), item.getHeight());
        offsetDescendantRectToMyCoords(item, rect);
        return rect;
    }

    /** The item under a point given in this view's own coordinates, or null. */
    public View findChildViewUnder(float x, float y) {
        for (View item : itemViews) {
            if (boundsOf(item).contains((int) x, (int) y + getScrollY())) return item;
        }
        return null;
    }

    public int getChildAdapterPosition(View child) {
        return itemViews.indexOf(child);
    }

    int lastVisiblePosition() {
        int last = -1;
        for (int i = 0; i < itemViews.size(); i++) {
            if (boundsOf(itemViews.get(i)).top < getScrollY() + getHeight()) last = i;
        }
        return last;
    }

    // onInterceptTouchEvent and onTouchEvent may both see one event: hand it on once
    private boolean dispatchToItemTouchListeners(MotionEvent e) {
        if (e == lastEvent && e.getAction() == lastAction) return lastHandled;
        lastEvent = e;
        lastAction = e.getAction();
        lastHandled = handOn(e);
        return lastHandled;
    }

    private boolean handOn(MotionEvent e) {
        boolean ends = e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL;
        if (e.getAction() == MotionEvent.ACTION_DOWN) activeTouchListener = null;
        if (activeTouchListener != null) {
            activeTouchListener.onTouchEvent(this, e);
            if (ends) activeTouchListener = null;
            return true;
        }
        for (OnItemTouchListener listener : touchListeners) {
            if (listener.onInterceptTouchEvent(this, e)) {
                if (!ends) activeTouchListener = listener;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return dispatchToItemTouchListeners(e) || super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        return dispatchToItemTouchListeners(e) || super.onTouchEvent(e);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, l - oldl, t - oldt);
        }
    }
}
