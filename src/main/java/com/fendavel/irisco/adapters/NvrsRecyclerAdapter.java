/*
 * Lists NVRs in a recycler view, reusing the camera list row layout and showing each NVR's name.
 */
package com.fendavel.irisco.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.wuws.model.NVR;

import java.util.ArrayList;

public class NvrsRecyclerAdapter extends RecyclerView.Adapter<NvrsRecyclerViewHolder> {

    private ArrayList<NVR> mArrayData;
    private LayoutInflater mLayoutInflater;

    public NvrsRecyclerAdapter(Context context, ArrayList<NVR> nvrs) {
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The list is held by reference, so changes the caller makes appear once the adapter is
        // notified.
        mArrayData = nvrs;
    }

    @NonNull
    @Override
    public NvrsRecyclerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed only for layout parameters; the recycler view adds the row itself.
        View cameraView = mLayoutInflater.inflate(R.layout.camera_list_item, parent, false);
        return new NvrsRecyclerViewHolder(cameraView);
    }

    @Override
    public void onBindViewHolder(@NonNull NvrsRecyclerViewHolder holder, int position) {
        NVR nvr = mArrayData.get(position);
        holder.textView.setText(nvr.getName());
        // The NVR icon is set but then hidden, so rows show text only.
        holder.imageView.setImageResource(R.drawable.menu_nvr);
        holder.imageView.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return mArrayData.size();
    }

}
