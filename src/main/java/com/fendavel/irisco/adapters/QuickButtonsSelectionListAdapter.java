/*
 * Adapts a tree of QuickButtonListItem objects into a flat ListView, where each top-level item and
 * any expanded descendants take one row each. getCount, getItem and getView all read the same root
 * list, so their answers depend on each item's expanded flag at the time of the call. getData and
 * getIndexOf build the flat order again on every call rather than caching it. Rows come in three
 * view types: two header levels and a checkable leaf. Their colors come from the shared
 * DesignController unless it is the default one.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.QuickButtonListItem;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;

public class QuickButtonsSelectionListAdapter extends BaseAdapter
{
	static private final String TAG = "QuickButtonsSelectionList" +
			"Adapter";

	/**
	 * Must match the number of distinct values getViewType can return, so that ListView keeps a
	 * separate recycle pool per type and never hands a header's convertView to a leaf row.
	 */
	static private final int kViewTypeCount = 3;

	private LayoutInflater   mLayoutInflater;
	private ArrayList <QuickButtonListItem> mArrayData;

	private DesignController mDesignController;

	public QuickButtonsSelectionListAdapter (Context context, ArrayList <QuickButtonListItem> arrayData)
	{
		mLayoutInflater  = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		mArrayData       = arrayData;
		mDesignController = DesignController.getInstance(context);
	}

	@Override
	public int getItemViewType (int position)
	{
		// Walks the flattened tree each time, so the type follows the current expanded state of
		// every ancestor.
		QuickButtonListItem item = (QuickButtonListItem) getData (mArrayData, position);
		return item.getViewType();
	}

	@Override
	public int getViewTypeCount()
	{
		return kViewTypeCount;
	}
	
	@Override
	public int getCount()
	{
		// Counts recursively at any depth rather than with the fixed two-level walk used by
		// getData.
		return getDataCount (mArrayData);
	}

	@Override
	public Object getItem (int position)
	{
		return getData (mArrayData, position);
	}

	@Override
	public long getItemId (int position)
	{
		return position;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		// A recycled convertView already has the right layout for viewType, because
		// getItemViewType routes recycling by type, so only fresh inflations need the branch
		// below.
		View				view = convertView;
		QuickButtonListItem item = (QuickButtonListItem) getData (mArrayData, position);

		int viewType = item.getViewType();

		if (convertView == null)
		{
			if (viewType == QuickButtonListItem.kViewTypeHeader1)
			{
				view = mLayoutInflater.inflate (R.layout.quickbuttons_listheader1, parent, false);
				view.setTag (0);

				// Colors are applied only at inflation, and only for a non-default controller, so
				// a DefaultDesignController leaves the layout's own styling in place.
				if ( mDesignController != null && ! (mDesignController instanceof DefaultDesignController))
				{
					mDesignController.setTableSectionHeaderBackgroundColor(view);
				}
			}
			else if (viewType == QuickButtonListItem.kViewTypeHeader2)
			{
				view = mLayoutInflater.inflate (R.layout.quickbuttons_listheader2, parent, false);
				view.setTag (1);

				if ( mDesignController != null && ! (mDesignController instanceof DefaultDesignController))
				{
					mDesignController.setTableSectionHeaderBackgroundColor(view);
				}
			}
			else
			{
				view = mLayoutInflater.inflate (R.layout.quickbuttons_listitem, parent, false);
				view.setTag (2);

				if ( mDesignController != null && ! (mDesignController instanceof DefaultDesignController))
				{
					// Clears the layout's own background so that a custom design's background
					// shows through leaf rows.
					view.setBackground(null);
				}
			}
		}

		ImageView iconImage      = null;
		ImageView dividerImage   = null;
		TextView  labelText      = null;

		if (viewType == QuickButtonListItem.kViewTypeHeader1)
		{
			iconImage 	       = (ImageView) view.findViewById (R.id.imageViewIconQuickButtonsListHeader1);
			labelText 	       = (TextView)  view.findViewById (R.id.textViewLabelQuickButtonsListHeader1);
			ImageView disclose = (ImageView) view.findViewById (R.id.imageViewDiscloseQuickButtonsListHeader1);
			dividerImage       = (ImageView) view.findViewById (R.id.imageViewDividerQuickButtonsListHeader1);

			// An expanded header shows a down arrow and hides its bottom divider, so it joins its
			// children visually. A collapsed header shows a right arrow and a visible divider.
			if (item.getIsExpanded())
			{
				disclose.setImageResource (R.drawable.quickbuttons_arrow_down);
				dividerImage.setVisibility(View.GONE);
			}
			else
			{
				disclose.setImageResource (R.drawable.quickbuttons_arrow_right);
				dividerImage.setVisibility(View.VISIBLE);
			}
		}
		else if (viewType == QuickButtonListItem.kViewTypeHeader2)
		{
			iconImage 	       = (ImageView) view.findViewById (R.id.imageViewIconQuickButtonsListHeader2);
			labelText 	       = (TextView)  view.findViewById (R.id.textViewLabelQuickButtonsListHeader2);
			ImageView disclose = (ImageView) view.findViewById (R.id.imageViewDiscloseQuickButtonsListHeader2);
			dividerImage       = (ImageView) view.findViewById (R.id.imageViewDividerQuickButtonsListHeader2);

			if (item.getIsExpanded())
			{
				disclose.setImageResource (R.drawable.quickbuttons_arrow_down);
				dividerImage.setVisibility(View.GONE);
			}
			else
			{
				disclose.setImageResource (R.drawable.quickbuttons_arrow_right);
				dividerImage.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			ImageView checkmarkImage = (ImageView) view.findViewById (R.id.imageViewCheckmarkQuickButtonsListItem);
			iconImage                = (ImageView) view.findViewById (R.id.imageViewIconQuickButtonsListItem);
			labelText                = (TextView)  view.findViewById (R.id.textViewLabelQuickButtonsListItem);
			dividerImage             = (ImageView) view.findViewById (R.id.imageViewDividerQuickButtonsListItem);

			if (item.getIsChecked())
			{
				checkmarkImage.setImageResource (R.drawable.quickbuttons_checkbox_on);
			}
			else
			{
				checkmarkImage.setImageResource (R.drawable.quickbuttons_checkbox_off);
			}
		}

		// Each branch above assigns dividerImage, so the separator color applies to every row type
		// under a custom design.
		if ( mDesignController != null && dividerImage != null && ! (mDesignController instanceof DefaultDesignController))
		{
			mDesignController.setTableSeparatorColor (dividerImage);
		}

		// Icon and label are set on every bind, so a recycled view never shows the previous row's
		// content.
		iconImage.setImageResource (item.getIconResourceId());

		labelText.setText (item.getLabel());

		return view;
	}

	public int getDataCount (ArrayList <QuickButtonListItem> arrayItems)
	{
		int count     = 0;
		int itemCount = arrayItems.size();

		for (int i = 0; i < itemCount; i++)
		{
			count += getItemsCount (arrayItems.get(i));
		}

		return count;
	}

	/**
	 * Returns 1 for the item itself, plus the recursive count of its children when it is expanded.
	 * For example, an expanded item with children B (expanded, 3 children) and C (collapsed) gives
	 * 1 + (1 + 3) + 1 = 6.
	 */
	public int getItemsCount (QuickButtonListItem item)
	{
		int count = 1;

		ArrayList <QuickButtonListItem> arrayItems = item.getArrayItems();

		if (item.getIsExpanded() && arrayItems != null && arrayItems.size() != 0)
		{
			int itemCount = arrayItems.size();
			for (int j = 0; j < itemCount; j++)
			{
				QuickButtonListItem itemCur = arrayItems.get (j);

				count += getItemsCount (itemCur);
			}
		}

		return count;
	}

	private int getItemsCountProcedural (QuickButtonListItem item)
	{
		int count  = 1;
		int length = 0;

		boolean isExpanded = item.getIsExpanded();

		if (! isExpanded)
		{
			return 1;
		}

		ArrayList <QuickButtonListItem> arrayItems = item.getArrayItems();
		ArrayList <QuickButtonListItem> arrayNew   = new ArrayList <QuickButtonListItem>();

		while (arrayItems != null && arrayItems.size() > 0)
		{
			length = arrayItems.size();
			count += length;

			for (int j = 0; j < length; j++)
			{
				QuickButtonListItem itemCur = arrayItems.get (j);
				if (itemCur.getIsExpanded())
				{
					arrayNew.addAll (itemCur.getArrayItems());
				}
			}

			arrayItems = arrayNew;
		}

		return count;
	}

	// Flattens the expanded items (two levels deep) and returns the entry at the given position
	public Object getData (ArrayList <QuickButtonListItem> arrayData, int position)
	{
		Object data = null;

		int itemCount = arrayData.size();

		ArrayList <QuickButtonListItem> arrayItems = new ArrayList <QuickButtonListItem>();

		for (int i = 0; i < itemCount; i++)
		{
			QuickButtonListItem itemCur = arrayData.get (i);

			arrayItems.add (itemCur);

			if (itemCur.getIsExpanded())
			{
				ArrayList <QuickButtonListItem> arrayCur = itemCur.getArrayItems();

				int curLength = arrayCur.size();
				for (int j = 0; j < curLength; j++)
				{
					QuickButtonListItem subitemCur = arrayCur.get (j);

					arrayItems.add (subitemCur);

					if (subitemCur.getIsExpanded())
					{
						ArrayList <QuickButtonListItem> subarrayCur = subitemCur.getArrayItems();

						arrayItems.addAll (subarrayCur);
					}
				}
			}
		}

		if (arrayItems.size() > position)
		{
			data = (Object) arrayItems.get (position);
		}

		return data;
	}

	public void setArrayData (ArrayList <QuickButtonListItem> arrayData)
	{
		// notifyDataSetChanged makes the ListView query getCount and getView again for the new
		// tree.
		mArrayData = arrayData;

		notifyDataSetChanged();
	}

	/**
	 * Builds the same two-level flattened order as getData, so the result is a position usable
	 * with getItem. ArrayList.indexOf matches by equals and returns -1 when the item is collapsed
	 * away or absent.
	 */
	public int getIndexOf (Object item)
	{
		int itemCount = mArrayData.size();

		ArrayList <QuickButtonListItem> arrayItems = new ArrayList <QuickButtonListItem>();

		for (int i = 0; i < itemCount; i++)
		{
			QuickButtonListItem itemCur = mArrayData.get (i);

			arrayItems.add (itemCur);

			if (itemCur.getIsExpanded())
			{
				ArrayList <QuickButtonListItem> arrayCur = itemCur.getArrayItems();

				int curLength = arrayCur.size();
				for (int j = 0; j < curLength; j++)
				{
					QuickButtonListItem subitemCur = arrayCur.get (j);

					arrayItems.add (subitemCur);

					if (subitemCur.getIsExpanded())
					{
						ArrayList <QuickButtonListItem> subarrayCur = subitemCur.getArrayItems();

						arrayItems.addAll (subarrayCur);
					}
				}
			}
		}

		return arrayItems.indexOf (item);
	}

}
