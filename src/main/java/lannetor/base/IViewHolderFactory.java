package lannetor.base;

import android.view.View;

/**
 * Makes the view holder for an inflated row, so an adapter can build rows of any holder type.
 */
public interface IViewHolderFactory<TModel, TViewHolder> {

    /**
     * Wraps the inflated row view in a new view holder.
     */
    TViewHolder create(View itemView);
}
