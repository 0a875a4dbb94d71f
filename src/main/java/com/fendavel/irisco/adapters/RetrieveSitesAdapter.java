/*
 * Shows a list of ControlPanel entries, one row per entry, with each row labelled by the panel's
 * username. A null list passed to the constructor becomes an empty one, so the adapter simply
 * shows no rows. Each row gets a fixed dark background when it is first inflated. On every bind, a
 * non-default DesignController restyles the background, text and images.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.utils.ControlPanel;

import java.util.ArrayList;

public class RetrieveSitesAdapter extends BaseAdapter
{
	static private final String TAG = "com.fendavel.irisco.adap" +
			"ters.RetrieveSitesAdapter";

	private LayoutInflater   mLayoutInflater;
	private ArrayList <ControlPanel> mArrayData;

	private DesignController mDesignController;

	public RetrieveSitesAdapter (Context context, ArrayList <ControlPanel> arrayData)
	{
		super();

		mLayoutInflater  = (LayoutInflater) context.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
		mArrayData       = arrayData;

		// Replacing null with an empty list lets getCount return 0 instead of failing.
		if (mArrayData == null)
		{
			mArrayData = new ArrayList <ControlPanel>();
		}

		mDesignController = DesignController.getInstance (context);
	}

	@Override
	public int getCount()
	{
		return mArrayData.size();
	}

	@Override
	public Object getItem (int position)
	{
		// ArrayList.get throws IndexOutOfBoundsException for a position outside 0..size-1.
		return mArrayData.get (position);
	}

	@Override
	public long getItemId (int position)
	{
		return position;
	}

	@Override
	public View getView (int position, View convertView, ViewGroup parent)
	{
		View             view = convertView;

		if (convertView == null)
		{
			view = mLayoutInflater.inflate (R.layout.sites_listitem, parent, false);

			// If the color lookup throws, a second lookup is tried through Resources.getSystem().
			// If that also throws, the row keeps the background from its layout.
			try
			{
				view.setBackgroundColor (
						ContextCompat.getColor (view.getContext(), R.color.dark_27_34_41));
			}
			catch (Exception ex)
			{
				try
				{
					view.setBackgroundColor (
							Resources.getSystem().getColor(R.color.dark_27_34_41,null));
				}
				catch (Exception ex1)
				{
				}
			}

		}

		ControlPanel item = mArrayData.get (position);

		TextView  labelText = (TextView)  view.findViewById (R.id.textViewLabelSitesListItem);
		labelText.setText (item.getUsername());

		ImageView iconImage = (ImageView) view.findViewById (R.id.imageViewIconSitesListItem);

		ImageView disclose       = (ImageView) view.findViewById (R.id.imageViewDiscloseSitesListItem);
		ImageView dividerImage   = (ImageView) view.findViewById (R.id.imageViewDividerSitesListItem);

		// The disclosure arrow is hidden on every bind, so this list never shows it.
		disclose.setVisibility (View.GONE);

		// This styling runs on every bind, not only at inflation, so the design overrides the
		// fixed dark background set above.
		if (! (mDesignController instanceof DefaultDesignController))
		{
			mDesignController.setScreenBackground    (view);
			mDesignController.setGeneralTextColor    (labelText);
			mDesignController.setImageColor (iconImage);
			mDesignController.setImageColor          (disclose);
			mDesignController.setImageColor (dividerImage);
		}

		return view;
	}

}
