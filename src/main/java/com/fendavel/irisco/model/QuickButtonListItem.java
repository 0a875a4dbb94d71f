/*
 * Forms a tree of quick-button list rows: header rows at two levels and selectable item rows, each
 * holding the target ids for its action and its own list of children. The static helpers treat a
 * top-level list as one flattened sequence, counting its rows and fetching a row by position. The
 * copy constructor deep-copies the tree, and equals and hashCode include the children, so two
 * trees are equal only when their whole subtrees match.
 */
package com.fendavel.irisco.model;

import java.util.ArrayList;

public class QuickButtonListItem {

    /**
     * View types 0 and 1 are the two header levels and 2 is an item row; getIsHeader treats any
     * value other than 2 as a header.
     */
    public static final int kViewTypeHeader1 = 0;
    public static final int kViewTypeHeader2 = 1;
    public static final int kViewTypeItem = 2;
    private int mViewType;
    private int mActionType;
    private String mLabel;
    /**
     * -1 marks an id that does not apply to this row; both non-copy constructors leave all four
     * ids at -1.
     */
    private int mPartitionId = -1;
    private int mUtilityOutputDeviceId = -1;
    private int mHaDeviceUid = -1;
    private int mRuleUid = -1;
    private boolean mIsExpanded;
    private ArrayList<QuickButtonListItem> mArrayItems;
    private boolean mIsChecked;
    private int mIconResourceId;
    private int mIconId;

    /**
     * Starts with an empty child list, no label and view type 0, which getIsHeader treats as a
     * header.
     */
    public QuickButtonListItem() {
        mArrayItems = new ArrayList<>();
    }

    public QuickButtonListItem(String label, int viewType, int iconResourceId, int iconId) {
        mLabel = label;
        mViewType = viewType;
        mArrayItems = new ArrayList<>();
        mIconResourceId = iconResourceId;
        mIconId = iconId;
    }

    /**
     * Copies every field, then rebuilds the children recursively, so the copy shares no list or
     * child row with the source. The source's child list must not be null.
     */
    public QuickButtonListItem(QuickButtonListItem item) {
        mViewType = item.getViewType();
        mActionType = item.getActionType();
        mLabel = item.getLabel();
        mPartitionId = item.getPartitionId();
        mUtilityOutputDeviceId = item.getUtilityOutputDeviceId();
        mHaDeviceUid = item.getHaDeviceUid();
        mRuleUid = item.getRuleUid();
        mIsExpanded = item.getIsExpanded();
        mIsChecked = item.getIsChecked();
        mIconResourceId = item.getIconResourceId();
        mIconId = item.getIconId();

        mArrayItems = new ArrayList<>();
        ArrayList<QuickButtonListItem> arrayItems = item.getArrayItems();
        QuickButtonListItem itemLocal;
        QuickButtonListItem newItem;
        int size = arrayItems.size();
        for (int n = 0; n < size; n++) {
            itemLocal = arrayItems.get(n);
            newItem = new QuickButtonListItem(itemLocal);
            mArrayItems.add(newItem);
        }
    }


    public int getViewType() {
        return mViewType;
    }

    public void setViewType(int viewType) {

        this.mViewType = viewType;
    }

    public int getActionType() {
        return mActionType;
    }

    public void setActionType(int actionType) {
        this.mActionType = actionType;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }

    public int getPartitionId() {
        return mPartitionId;
    }

    public void setPartitionId(int partitionId) {
        this.mPartitionId = partitionId;
    }

    public int getUtilityOutputDeviceId() {
        return mUtilityOutputDeviceId;
    }

    public void setUtilityOutputDeviceId(int utilityOutputDeviceId) {
        this.mUtilityOutputDeviceId = utilityOutputDeviceId;
    }

    public int getHaDeviceUid() {
        return mHaDeviceUid;
    }

    public void setHaDeviceUid(int haDeviceUid) {
        this.mHaDeviceUid = haDeviceUid;
    }

    public int getRuleUid() {
        return mRuleUid;
    }

    public void setRuleUid(int ruleUid) {
        this.mRuleUid = ruleUid;
    }

    public boolean getIsExpanded() {
        return mIsExpanded;
    }

    public void setIsExpanded(boolean isExpanded) {
        this.mIsExpanded = isExpanded;
    }

    public ArrayList<QuickButtonListItem> getArrayItems() {
        return mArrayItems;
    }

    public void setArrayItems(ArrayList<QuickButtonListItem> arrayItems) {
        this.mArrayItems = arrayItems;
    }

    public boolean getIsChecked() {
        return mIsChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.mIsChecked = isChecked;
    }

    public int getIconResourceId() {
        return mIconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        this.mIconResourceId = iconResourceId;
    }

    public int getIconId() {
        return mIconId;
    }

    public void setIconId(int iconId) {
        this.mIconId = iconId;
    }

    public boolean getIsHeader() {
        return this.mViewType != kViewTypeItem;
    }

    /**
     * Sums getItemsCount over the top-level rows, giving the number of rows at every depth.
     */
    public static int getDataCount(ArrayList<QuickButtonListItem> arrayItems) {
        int size = arrayItems.size();
        int count = 0;
        for (int n = 0; n < size; n++) {
            count += getItemsCount(arrayItems.get(n));
        }
        return count;
    }

    /**
     * Counts the row itself plus all its descendants. Example: a header with children B and E,
     * where B has children C and D, gives 1 + (1 + 1 + 1) + 1 = 5. A null or empty child list
     * counts as the row alone.
     */
    public static int getItemsCount(QuickButtonListItem item) {
        ArrayList<QuickButtonListItem> arrayItems = item.getArrayItems();

        if (arrayItems == null || arrayItems.size() == 0) {
            return 1;
        }

        int size = arrayItems.size();
        int count = 1;
        for (int n = 0; n < size; n++) {
            count += getItemsCount(arrayItems.get(n));
        }
        return count;
    }

    /**
     * Rebuilds the flat sequence on every call and indexes into it: each top row, then each of its
     * children, each child followed directly by its own children. Example: top row A with children
     * B (children C, D) and E yields A, B, C, D, E, so position 3 returns D. A position past the
     * end throws IndexOutOfBoundsException.
     */
    public static Object getData(int position, ArrayList<QuickButtonListItem> arrayItems) {
        int size = arrayItems.size();
        QuickButtonListItem item;
        QuickButtonListItem item2;
        ArrayList<QuickButtonListItem> arrayItems2;
        int size2;

        ArrayList<QuickButtonListItem> allItems = new ArrayList<>();

        for (int n = 0; n < size; n++) {
            item = arrayItems.get(n);

            allItems.add(item);

            arrayItems2 = item.getArrayItems();
            size2 = arrayItems2.size();

            for (int k = 0; k < size2; k++) {
                item2 = arrayItems2.get(k);

                allItems.add(item2);

                // Adds grandchildren as they are, without descending into their own children.
                allItems.addAll(item2.getArrayItems());
            }
        }
        return allItems.get(position);
    }

    @Override
    public String toString() {
        return "QuickButtonListItem{" +
                ", mLabel='" + mLabel + '\'' +
                ", mActionType=" + mActionType +
                ", mPartitionId=" + mPartitionId +
                ", mUtilityOutputDeviceId=" + mUtilityOutputDeviceId +
                ", mHaDeviceUid=" + mHaDeviceUid +
                ", mRuleUid=" + mRuleUid +
                '}';
    }


    /**
     * Compares every field except mIconId, and compares the child lists element by element, which
     * recurses through the whole subtree.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        QuickButtonListItem that = (QuickButtonListItem) o;

        if (mViewType != that.mViewType) return false;
        if (mActionType != that.mActionType) return false;
        if (mPartitionId != that.mPartitionId) return false;
        if (mUtilityOutputDeviceId != that.mUtilityOutputDeviceId) return false;
        if (mHaDeviceUid != that.mHaDeviceUid) return false;
        if (mRuleUid != that.mRuleUid) return false;
        if (mIsExpanded != that.mIsExpanded) return false;
        if (mIsChecked != that.mIsChecked) return false;
        if (mIconResourceId != that.mIconResourceId) return false;
        if (mLabel != null ? !mLabel.equals(that.mLabel) : that.mLabel != null) return false;
        return mArrayItems != null ? mArrayItems.equals(that.mArrayItems) : that.mArrayItems == null;
    }

    /**
     * Uses the same fields as equals, so mIconId never affects the hash.
     */
    @Override
    public int hashCode() {
        int result = mViewType;
        result = 31 * result + mActionType;
        result = 31 * result + (mLabel != null ? mLabel.hashCode() : 0);
        result = 31 * result + mPartitionId;
        result = 31 * result + mUtilityOutputDeviceId;
        result = 31 * result + mHaDeviceUid;
        result = 31 * result + mRuleUid;
        result = 31 * result + (mIsExpanded ? 1 : 0);
        result = 31 * result + (mIsChecked ? 1 : 0);
        result = 31 * result + mIconResourceId;
        result = 31 * result + (mArrayItems != null ? mArrayItems.hashCode() : 0);
        return result;
    }
}
