/*
 * Shows packs in a RecyclerView, one amount_item2 cell per AmountItem2 with its amount and
 * description. Like AmountAdapter it holds the caller's list itself, so the owner must notify the
 * adapter after changing that list.
 */
package plus.sbs.SimplePlus;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/** A cell per pack, with its amount and description. */
public class AmountAdapter2 extends RecyclerView.Adapter<AmountAdapter2.Holder> {
    private final Context context;
    private final List<AmountItem2> items;

    public AmountAdapter2(Context context, List<AmountItem2> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.amount_item2, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // Both texts come from the same position, so a cell always shows the amount and
        // description of one pack; each is a String and is set as text.
        holder.amount.setText(items.get(position).getAmount());
        holder.description.setText(items.get(position).getDescription());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView amount, description;

        Holder(View view) {
            super(view);
            amount = view.findViewById(R.id.tv_item_amount);
            description = view.findViewById(R.id.tv_item_description);
        }
    }
}
