/*
 * Shows preset amounts in a RecyclerView, one amount_item cell per AmountItem. The adapter keeps
 * the caller's list and reads it on every bind and count, so edits to that list appear only once
 * the adapter is notified.
 */
package plus.sbs.SimplePlus;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/** A cell per preset amount. */
public class AmountAdapter extends RecyclerView.Adapter<AmountAdapter.Holder> {
    private final Context context;
    private final List<AmountItem> items;

    public AmountAdapter(Context context, List<AmountItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.amount_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // getAmount returns a String, so setText shows it as text rather than treating it as a
        // resource id.
        holder.amount.setText(items.get(position).getAmount());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView amount;

        Holder(View view) {
            super(view);
            amount = view.findViewById(R.id.tv_item_amount);
        }
    }
}
