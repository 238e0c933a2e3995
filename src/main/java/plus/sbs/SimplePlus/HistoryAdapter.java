/*
 * Shows history rows in a RecyclerView and pages them in through the scroll listener added by the
 * constructor. The adapter only reads the list; putting a null entry in it, taking it out and
 * adding a page are the caller's work, and the caller must notify the adapter each time. The
 * listener belongs to the RecyclerView passed in, so the adapter serves only that view.
 */
package plus.sbs.SimplePlus;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * The history list: a row per item and a loading row for a null item. When the last row comes
 * into view it asks its listener for more, once, until setLoaded() says the next page is in.
 */
public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int VIEW_LOADING = 0;
    private static final int VIEW_ITEM = 1;

    private final Context context;
    private final List<HistoryItem> items;
    private OnLoadMoreListener onLoadMoreListener;
    /**
     * True from the moment a load is asked for until setLoaded; while it is true, scrolling asks
     * for nothing.
     */
    private boolean loading;

    public HistoryAdapter(Context context, List<HistoryItem> items, RecyclerView recyclerView) {
        this.context = context;
        this.items = items;
        // The cast needs the RecyclerView's layout manager to be set, and to be a
        // LinearLayoutManager, before this adapter is made; it is read once here.
        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int total = layoutManager.getItemCount();
                // total > 0 matters: on an empty list findLastVisibleItemPosition gives -1, which
                // equals total - 1 there. With 20 rows, showing position 19 asks for more.
                if (!loading && total > 0 && layoutManager.findLastVisibleItemPosition() == total - 1) {
                    // Set even when no listener is registered, so nothing is asked again until
                    // setLoaded.
                    loading = true;
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    public void setLoaded() {
        loading = false;
    }

    @Override
    public int getItemViewType(int position) {
        // The view type follows the item at this position, so a list that swaps a null for a real
        // item must be notified for the row to be rebuilt with the other layout.
        return items.get(position) == null ? VIEW_LOADING : VIEW_ITEM;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == VIEW_LOADING) {
            return new LoadingHolder(inflater.inflate(R.layout.history_loading, parent, false));
        }
        return new ItemHolder(inflater.inflate(R.layout.history_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A loading row has nothing to bind.
        if (!(holder instanceof ItemHolder)) {
            return;
        }
        HistoryItem item = items.get(position);
        ItemHolder row = (ItemHolder) holder;
        row.receiver.setText(item.getReceiver());
        row.amount.setText("Amount: " + item.getAmount());
        row.cost.setText("Cost: " + item.getCost());
        row.balance.setText("Balance: " + item.getBalance());
        row.service.setText(item.getServiceName());
        // Status is an int, so it shows as its number, for example "Status: 1".
        row.type.setText("Type: " + item.getType());
        row.status.setText("Status: " + item.getStatus());
        row.time.setText(item.getTime());
        row.transactionId.setText("TrxID: " + item.getTransactionId());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private static class ItemHolder extends RecyclerView.ViewHolder {
        final TextView receiver, amount, cost, balance, service, type, status, time, transactionId;

        ItemHolder(View view) {
            super(view);
            receiver = view.findViewById(R.id.tv_receiver);
            amount = view.findViewById(R.id.tv_amount);
            cost = view.findViewById(R.id.tv_cost);
            balance = view.findViewById(R.id.tv_balance);
            service = view.findViewById(R.id.tv_service);
            type = view.findViewById(R.id.tv_type);
            status = view.findViewById(R.id.tv_status);
            time = view.findViewById(R.id.tv_time);
            transactionId = view.findViewById(R.id.tv_transaction_id);
        }
    }

    private static class LoadingHolder extends RecyclerView.ViewHolder {
        LoadingHolder(View view) {
            super(view);
        }
    }
}
