package lannetor.expandable;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * What an adapter of expandable groups and their children gives: counts, stable ids, view types,
 * views, and whether a group may open or close.
 */
public interface IExpandableItemAdapter<TGroupViewHolder extends RecyclerView.ViewHolder, TChildViewHolder extends RecyclerView.ViewHolder> {

    int getGroupCount();

    int getChildCount(int groupPosition);

    int getGroupId(int groupPosition);

    int getChildId(int groupPosition, int childPosition);

    int getGroupItemViewType(int groupPosition);

    int getChildItemViewType(int groupPosition, int childPosition);

    TGroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType);

    TChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType);

    void onBindGroupViewHolder(TGroupViewHolder holder, int groupPosition, int viewType);

    void onBindChildViewHolder(TChildViewHolder holder, int groupPosition, int childPosition, int viewType);

    /**
     * Whether a touch at (x, y) on the group row may expand (or collapse) it.
     */
    boolean onCheckCanExpandOrCollapseGroup(TGroupViewHolder holder, int groupPosition, int x, int y, boolean expand);

    /**
     * Asked before a group opens; false keeps it closed.
     */
    boolean onHookGroupExpand(int groupPosition, boolean fromUser);

    /**
     * Asked before a group closes; false keeps it open.
     */
    boolean onHookGroupCollapse(int groupPosition, boolean fromUser);
}
