/*
 * Adapts a data provider of group and child models to an expandable RecyclerView list. Counts, ids
 * and models all come straight from the provider, queried by group and child position. Rows are
 * created by inflating the group or child layout id given to the constructor and handing the view
 * to the matching factory, then bound by passing the provider's model and its position to the
 * holder's populateFrom. A group toggles only while its row view is both enabled and clickable.
 */
package lannetor.expandable;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import lannetor.base.IViewHolderFactory;
import lannetor.base.RecyclerViewHolderBase;
import lannetor.expandable.viewholders.ViewHolderExpandableItemBase;
import lannetor.expandable.viewmodel.ChildModelBase;
import lannetor.expandable.viewmodel.GroupModelBase;

public class ExpandableItemAdapter
        <TGroupModel extends GroupModelBase, TChildModel extends ChildModelBase,
                TViewHolderGroup extends ViewHolderExpandableItemBase<TGroupModel>,
                TViewHolderChild extends RecyclerViewHolderBase<TChildModel>>
        extends ExpandableItemAdapterBase<TViewHolderGroup, TViewHolderChild> {
    private static final String TAG = "ExpandableItemAdapter";

    /**
     * Single source for counts, ids and bound models, so it must answer consistently for the same
     * positions during a layout pass.
     */
    private ExpandedDataProviderBase dataProvider;
    private int groupItemLayoutResourceId;
    private int childItemLayoutResourceId;
    private IViewHolderFactory<TGroupModel, TViewHolderGroup> groupViewHolderFactory;
    private IViewHolderFactory<TChildModel, TViewHolderChild> childViewHolderFactory;

    public ExpandableItemAdapter(ExpandedDataProviderBase dataProvider,
                                 int groupItemLayoutResourceId,
                                 int childItemLayoutResourceId,
                                 IViewHolderFactory<TGroupModel, TViewHolderGroup>
                                         groupViewHolderFactory,
                                 IViewHolderFactory<TChildModel, TViewHolderChild>
                                         childViewHolderFactory) {
        this.dataProvider = dataProvider;
        this.groupItemLayoutResourceId = groupItemLayoutResourceId;
        this.childItemLayoutResourceId = childItemLayoutResourceId;
        this.groupViewHolderFactory = groupViewHolderFactory;
        this.childViewHolderFactory = childViewHolderFactory;

        // Declares ids stable, so the model ids from getGroupId and getChildId should stay the
        // same for the same item across data changes.
        setHasStableIds(true);
    }

    // <editor-fold desc="Abstract Implementations">

    @Override
    public int getGroupCount() {
        return dataProvider.getGroupCount();
    }

    @Override
    public int getChildCount(int groupPosition) {
        return dataProvider.getChildCount(groupPosition);
    }

    @Override
    public int getGroupId(int groupPosition) {
        // The group's id is its model's getId; groupPosition must be valid for the provider.
        return dataProvider.getGroupItem(groupPosition).getId();
    }

    @Override
    public int getChildId(int groupPosition, int childPosition) {
        return dataProvider.getChildItem(groupPosition, childPosition).getId();
    }

    @Override
    public TViewHolderGroup onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so the parent's layout params apply while RecyclerView attaches
        // the row itself; attaching here would add it twice.
        final View groupItemView =
                LayoutInflater.from(parent.getContext())
                        .inflate(this.groupItemLayoutResourceId, parent, false);

        return groupViewHolderFactory.create(groupItemView);
    }

    @Override
    public TViewHolderChild onCreateChildViewHolder(ViewGroup parent, int viewType) {
        final View childItemView =
                LayoutInflater.from(parent.getContext())
                        .inflate(this.childItemLayoutResourceId, parent, false);

        return childViewHolderFactory.create(childItemView);
    }

    @Override
    public void onBindGroupViewHolder(TViewHolderGroup holder, int groupPosition, int viewType) {
        // The holder receives both the model and its group position, e.g. group 2's model with 2.
        holder.populateFrom(dataProvider.getGroupItem(groupPosition), groupPosition);
    }

    @Override
    public void onBindChildViewHolder(TViewHolderChild holder, int groupPosition, int childPosition, int viewType) {
        holder.populateFrom(dataProvider.getChildItem(groupPosition, childPosition), childPosition);
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(TViewHolderGroup holder, int groupPosition, int x, int y, boolean expand) {
        // The touch point and direction are ignored: a disabled or non-clickable group row can
        // neither expand nor collapse.
        return holder.itemView.isEnabled() && holder.itemView.isClickable();
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
        // Returning 0 for every child gives a single child view type, so onCreateChildViewHolder's
        // viewType is always 0.
        return 0;
    }

    @Override
    public int getGroupItemViewType(int groupPosition) {
        // Likewise one group view type, so one inflated layout serves every group.
        return 0;
    }
    // </editor-fold>
}
