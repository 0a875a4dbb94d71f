/*
 * RecyclerView adapter for the doorbell setup Wi-Fi picker. Each row shows a network's name, a
 * strength icon and a lock icon, and a tap passes that WifiList to the WifiInterface given at
 * construction. Holders are themed once through DesignController when created. Each bind refreshes
 * the text, the icons and the click handler for the row's current network.
 */
package com.fendavel.irisco.videodoorbell.doorbellsetup;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.videodoorbell.wifi.WifiList;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.util.ArrayList;
import java.util.List;

public class DoorWifiListAdapter extends RecyclerView.Adapter<DoorWifiListAdapter.PlayerViewHolder> {
    WifiInterface wifiInterface;
    private List<WifiList> networkList = new ArrayList<>();
    private Context mContext;

    public DoorWifiListAdapter(Activity mAcitvity, List<WifiList> list, WifiInterface wifiInterface) {
        this.mContext = mAcitvity;
        // Kept by reference, so after changing the list the caller must call a notify method for
        // RecyclerView to see the change.
        this.networkList = list;
        this.wifiInterface = wifiInterface;
    }

    @Override
    public PlayerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_wifi_list, parent, false);

        return new PlayerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(PlayerViewHolder holder, int position) {
        final WifiList network = networkList.get(position);
        holder.tvNetwork.setText(network.getName());
        int wifi = network.getStrength();

        // The lock shows when isClock() is false. INVISIBLE keeps its space in the row.
        if (!network.isClock()) {
            holder.ivLock.setVisibility(View.VISIBLE);
        } else {
            holder.ivLock.setVisibility(View.INVISIBLE);
        }

        // Same mapping as the list adapter: 3→4 bars, 2→3, 1→2, and 0 or anything else shows one
        // bar, using the SVG drawables.
        if (wifi == 3) {
            holder.ivWifi.setImageResource(R.drawable.ic_np_wifi_4_svg);
        } else if (wifi == 2) {
            holder.ivWifi.setImageResource(R.drawable.ic_np_wifi_3_svg);
        } else if (wifi == 1) {
            holder.ivWifi.setImageResource(R.drawable.ic_np_wifi_2_svg);
        } else if (wifi == 0) {
            holder.ivWifi.setImageResource(R.drawable.ic_np_wifi_1_svg);
        } else {
            holder.ivWifi.setImageResource(R.drawable.ic_np_wifi_1_svg);
        }


        // Set again on every bind, so a recycled holder reports the network now at its position
        // rather than an earlier one.
        holder.rlRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                wifiInterface.onItemClick(network);
            }
        });
    }

    @Override
    public int getItemCount() {
        return networkList.size();


    }

    /**
     * An inner, non-static class so the constructor can reach the adapter's mContext for theming.
     */
    public class PlayerViewHolder extends RecyclerView.ViewHolder {
        TextView tvNetwork;
        ImageView ivLock, ivWifi;
        RelativeLayout rlRow;


        public PlayerViewHolder(View view) {
            super(view);
            tvNetwork = (TextView) view.findViewById(R.id.tv_network);
            ivLock = (ImageView) view.findViewById(R.id.iv_lock);
            ivWifi = view.findViewById(R.id.iv_wifi);
            rlRow = (RelativeLayout) view.findViewById(R.id.rl_row);


            // Theming runs once per created holder, not on each bind.
            DesignController designController = DesignController.getInstance(mContext);
            if (designController != null) {
                designController.setTabViewBackgroundColor(view);
            }

        }
    }

    /**
     * Receives the tapped network from a row click.
     */
    public interface WifiInterface {
        void onItemClick(WifiList list);
    }
}
