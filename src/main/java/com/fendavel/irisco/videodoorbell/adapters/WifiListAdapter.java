/*
 * Shows Wi-Fi networks in an ArrayAdapter-backed list, one row each with the name, a
 * signal-strength icon and a lock icon. Rows are recycled through a holder that caches the three
 * views.
 */
package com.fendavel.irisco.videodoorbell.adapters;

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
import java.util.List;

public class WifiListAdapter extends ArrayAdapter<WifiList> {
    /**
     * The constructor replaces this empty list with the caller's list, the same reference given to
     * ArrayAdapter, so later changes show up in getCount.
     */
    private List<WifiList> networkList = new ArrayList<>();
    private Context mContext;

    public WifiListAdapter(Context mContext, List<WifiList> networks) {
        // Resource id 0 is passed because getView always inflates its own row layout.
        super(mContext, 0, networks);
        this.mContext = mContext;
        this.networkList = networks;

    }

    public int getCount() {
        return networkList.size();
    }


    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        View listItem = view;
        ItemViewHolder holder;

        // Inflates with the parent but attachToRoot false, so the row's layout params apply and
        // the ListView attaches the row itself.
        if (view == null) {
            listItem = LayoutInflater.from(mContext).inflate(R.layout.item_wifi_list, parent, false);
            holder = new ItemViewHolder();
            holder.tvNetwork = listItem.findViewById(R.id.tv_network);
            holder.ivLock = listItem.findViewById(R.id.iv_lock);
            holder.ivWifi = listItem.findViewById(R.id.iv_wifi);
            listItem.setTag(holder);
        } else {
            holder = (ItemViewHolder) view.getTag();
        }

        final WifiList currentItem = networkList.get(position);
        int wifi = currentItem.getStrength();
        holder.tvNetwork.setText(currentItem.getName());
        // Strength 3 shows four bars, 2 shows three and 1 shows two. Zero and any other value,
        // negative or above 3, show the one-bar icon.
        if(wifi == 3){
            holder.ivWifi.setImageResource(R.drawable.np_wifi_4);
        }else if(wifi == 2){
            holder.ivWifi.setImageResource(R.drawable.np_wifi_3);
        }else if(wifi == 1){
            holder.ivWifi.setImageResource(R.drawable.np_wifi_2);
        }else if(wifi == 0){
            holder.ivWifi.setImageResource(R.drawable.np_wifi_1);
        }else{
            holder.ivWifi.setImageResource(R.drawable.np_wifi_1);
        }

        // The lock shows when isClock() is false. INVISIBLE rather than GONE keeps the icon's
        // space, so row text stays aligned.
        if (!currentItem.isClock())
            holder.ivLock.setVisibility(View.VISIBLE);
        else
            holder.ivLock.setVisibility(View.INVISIBLE);


        DesignController.getInstance(mContext);


        return listItem;
    }

    private class ItemViewHolder {
        TextView tvNetwork;
        ImageView ivLock;
        ImageView ivWifi;
    }


}
