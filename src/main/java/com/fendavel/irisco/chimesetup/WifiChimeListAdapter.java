/*
 * Renders WifiList entries as rows showing the network name and a lock icon. Rows are reused
 * through a view holder kept in each view's tag. The count and items come from the list passed to
 * the constructor, the same list given to the base ArrayAdapter.
 */
package com.fendavel.irisco.chimesetup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fendavel.irisco.R;
import com.fendavel.irisco.videodoorbell.wifi.WifiList;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WifiChimeListAdapter extends ArrayAdapter<WifiList> {

    private Context mContext;
    private List<WifiList> notificationsList = new ArrayList<>();
    private Calendar currentData = Calendar.getInstance(TimeZone.getDefault());

    public WifiChimeListAdapter(@NonNull Context context, List<WifiList> data) {
        super(context, 0, data);
        mContext = context;
        notificationsList = data;
    }

    @Override
    public int getCount() {
        // Counts the list handed to the constructor, so changes to that list show after the
        // adapter is notified.
        return notificationsList.size();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View listItem = convertView;
        ItemViewHolder itemViewHolder;
        // Lookups run only when a row is first inflated; a recycled row takes its cached holder
        // from the tag.
        if (listItem == null) {
            listItem = LayoutInflater.from(mContext).inflate(R.layout.item_chime_wifi_list, parent, false);
            itemViewHolder = new ItemViewHolder();
            itemViewHolder.tvNetwork = listItem.findViewById(R.id.tv_network);
            itemViewHolder.ivLock = listItem.findViewById(R.id.iv_lock);
            itemViewHolder.ivWifi = listItem.findViewById(R.id.iv_wifi);
            listItem.setTag(itemViewHolder);
        } else {
            itemViewHolder = (ItemViewHolder) listItem.getTag();
        }


        WifiList wifiList = notificationsList.get(position);
        itemViewHolder.tvNetwork.setText(wifiList.getName());
        // The lock icon shows when isClock() is false and is hidden when true; INVISIBLE keeps its
        // space, so row layouts stay aligned.
        if (!wifiList.isClock()){
            itemViewHolder.ivLock.setVisibility(View.VISIBLE);
        } else {
            itemViewHolder.ivLock.setVisibility(View.INVISIBLE);
        }

        // Styling is applied on every bind, so a recycled row is restyled too.
        DesignController designController = DesignController.getInstance(mContext);

        if (designController != null) {
            designController.setTabViewBackgroundColor(listItem);
        }

        return listItem;
    }

    private class ItemViewHolder {
        private TextView tvNetwork;
        private ImageView ivLock;
        private ImageView ivWifi;
    }
}
