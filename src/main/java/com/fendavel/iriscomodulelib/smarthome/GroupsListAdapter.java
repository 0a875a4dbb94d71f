/*
 * Backs a list view with the smart-home groups held by the shared HA manager, sorted by name
 * ignoring case. Each row shows a group name. Tapping a row sets the activity and action bar
 * titles to that name. It then replaces the frame container with a devices list fragment, passing
 * the group and its sorted position as arguments and adding the change to the back stack.
 */
package com.fendavel.iriscomodulelib.smarthome;

import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.homeguard.R;
import com.fendavel.irisco.homeautomation.main.DevicesListFragment;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.wuws.RiscoProtoBuffer;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class GroupsListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private FragmentActivity fragmentActivity;
	private ArrayList<RiscoProtoBuffer.Group> groups;


	public GroupsListAdapter(LayoutInflater inflater, ArrayList<Pair<String, Integer>> groups,
							 FragmentActivity fragmentActivity) {

		this.inflater = inflater;
		this.fragmentActivity = fragmentActivity;
		// The manager's groups are copied into a new list, so the sort below reorders only this
		// adapter's copy. The list does not change after construction.
		this.groups = new ArrayList<>(RGSystem.getInstance().getHaManager().getGroups());

		Collections.sort(this.groups, new Comparator<RiscoProtoBuffer.Group>() {
			@Override
			public int compare(RiscoProtoBuffer.Group g1, RiscoProtoBuffer.Group g2) {
				// Lowercasing both names makes "alarm" and "Alarm" compare equal and puts
				// "bedroom" before "Kitchen".
				return g1.getName().toLowerCase().compareTo(g2.getName().toLowerCase());
			}
		});
	}

	@Override
	public int getCount() {
		return groups.size();
	}

	@Override
	public Object getItem(int position) {
		return groups.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is simply the row's position in the sorted list.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {

		ViewHolder viewHolder;
		// A recycled row already carries its ViewHolder as its tag, so inflation and view lookups
		// happen only for new rows.
		if (view == null) {
			view = inflater.inflate(R.layout.ha_areas_list_row, viewGroup, false);
			viewHolder = new ViewHolder();
			viewHolder.textViewGroupName = view.findViewById(R.id.textViewGroupName);
			viewHolder.relativeLayoutGroup = view.findViewById(R.id.relativeLayoutGroup);
			view.setTag(viewHolder);
		}
		else {
			viewHolder = (ViewHolder)view.getTag();
		}

		viewHolder.textViewGroupName.setText(groups.get(position).getName());

		// The listener is set again on every bind, because a recycled row would otherwise keep a
		// listener for its previous position.
		viewHolder.relativeLayoutGroup.setOnClickListener(v -> {

			fragmentActivity.setTitle(groups.get(position).getName());

			// The title is stored as a plain string with -1 as the resource id, whereas the group
			// list screen stores a resource id on resume.
			SharedState.setActionBarTitleStringResourceId(-1);
			SharedState.setActionBarTitleString(groups.get(position).getName());
			Bundle args = new Bundle();
			args.putParcelable("GROUP", groups.get(position));
			args.putInt("GROUP_INDEX", position);


			Fragment nextFrag = DevicesListFragment.newInstance();
			nextFrag.setArguments(args);

			FragmentTransaction transaction = fragmentActivity.getSupportFragmentManager().beginTransaction();
			transaction.replace(R.id.frame_container, nextFrag);
			transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
			transaction.addToBackStack(null);
			transaction.commit();
		});

		return view;
	}

	static class ViewHolder {
		TextView textViewGroupName;
		RelativeLayout relativeLayoutGroup;
	}

}
