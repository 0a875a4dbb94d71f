package lannetor.expandable;

import lannetor.expandable.viewmodel.ChildModelBase;
import lannetor.expandable.viewmodel.GroupModelBase;

/**
 * Source of the groups and children an ExpandableItemAdapter shows.
 */
public abstract class ExpandedDataProviderBase {

    public abstract int getGroupCount();

    public abstract int getChildCount(int groupPosition);

    /**
     * The group model, typed as the adapter's group model.
     */
    public abstract <TGroupModel extends GroupModelBase> TGroupModel getGroupItem(int groupPosition);

    /**
     * The child model, typed as the adapter's child model.
     */
    public abstract <TChildModel extends ChildModelBase> TChildModel getChildItem(int groupPosition, int childPosition);
}
