/*
 * Contract for view holders that store and expose an integer of expand-state flags.
 */
package lannetor.expandable.viewholders;

public interface IExpandableItemViewHolder {
    void setExpandStateFlags(int flags);

    int getExpandStateFlags();
}
