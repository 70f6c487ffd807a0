// Stand-in for the miuix UI library's card-grouping list adapter (not served by any registry): a
// plain androidx adapter; the groups only style the cards, which this stand-in does not draw.
package miuix.recyclerview.card;

import androidx.recyclerview.widget.RecyclerView;

public abstract class CardGroupAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public void setHasStableIds() {
    }

    public int getItemViewGroup(int position) {
        return 0;
    }
}
