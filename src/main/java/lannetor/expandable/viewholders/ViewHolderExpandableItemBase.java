/*
 * Base view holder for group models that meets the expand-state contract with a plain int field;
 * flags are stored exactly as given, with no masking, and start at zero until set.
 */
package lannetor.expandable.viewholders;

import android.view.View;

import lannetor.base.RecyclerViewHolderBase;
import lannetor.expandable.viewmodel.GroupModelBase;

public abstract class ViewHolderExpandableItemBase<TGroupModel extends GroupModelBase> extends RecyclerViewHolderBase<TGroupModel> implements IExpandableItemViewHolder {
    private int expandStateFlags;

    public ViewHolderExpandableItemBase(View itemView) {
        super(itemView);
    }

    @Override
    public void setExpandStateFlags(int flags) {
        expandStateFlags = flags;
    }

    @Override
    public int getExpandStateFlags() {
        return expandStateFlags;
    }
}
