/*
 * Operations a sticky-header adapter exposes: a header id per item position, the item count, and
 * creation and binding of header view holders.
 */
package lannetor.stickyheaders.adapters;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

public interface IStickyRecyclerHeadersAdapter<TViewHolder extends RecyclerView.ViewHolder> {


    public long getHeaderId(int position);

    public int getItemCount();

    public TViewHolder onCreateHeaderViewHolder(ViewGroup parent);

    public void onBindHeaderViewHolder(TViewHolder viewholder, int position);

}
