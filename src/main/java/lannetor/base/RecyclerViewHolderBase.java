package lannetor.base;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A list row that finds its views once, when it is made, and then shows one model at a time.
 */
public abstract class RecyclerViewHolderBase<TModel> extends RecyclerView.ViewHolder {

    /**
     * Calls initView on the row's view, before the subclass's own constructor body runs.
     */
    public RecyclerViewHolderBase(View itemView) {
        super(itemView);
        initView(itemView);
    }

    /**
     * Looks up the row's child views.
     */
    public abstract void initView(View view);

    /**
     * Shows the model at the given adapter position.
     */
    public abstract void populateFrom(TModel model, int position);
}
