package com.fendavel.irisco.videodoorbell.adapters;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.SeekBar;

import com.fendavel.irisco.R;
import com.fendavel.irisco.videodoorbell.model.FPS;
import com.fendavel.irisco.videodoorbell.model.VideoChildItem;

/**
 * Frame-rate bar listener for the group at position. It starts from the current FPS setting
 * through getFPSValue.
 */
class VideoAdapter$4 implements SeekBar.OnSeekBarChangeListener {
    final VideoAdapter adapter;
    final int position;
    int progressChangedValue;

    VideoAdapter$4(VideoAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
        this.progressChangedValue = adapter.getFPSValue();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        this.progressChangedValue = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Positions 0 to 4 map to the 1, 5, 10, 15 and 30 FPS settings. Any other position changes
        // no setting or header, and getFPSSetting then sends ONE_FPS's value.
        if(this.progressChangedValue == 0) {
            this.progressChangedValue = 0;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(adapter.fragmentActivity.getResources().getString(R.string.fps_1));
            adapter.doorbellSetting.setFps(FPS.ONE_FPS);
        }
        else if(this.progressChangedValue == 1) {
            this.progressChangedValue = 1;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(adapter.fragmentActivity.getResources().getString(R.string.fps_5));
            adapter.doorbellSetting.setFps(FPS.FIVE_FPS);
        }
        else if(this.progressChangedValue == 2) {
            this.progressChangedValue = 2;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(adapter.fragmentActivity.getResources().getString(R.string.fps_10));
            adapter.doorbellSetting.setFps(FPS.TEN_FPS);
        }
        else if(this.progressChangedValue == 3) {
            this.progressChangedValue = 3;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(adapter.fragmentActivity.getResources().getString(R.string.fps_15));
            adapter.doorbellSetting.setFps(FPS.FIFTEEN_FPS);
        }
        else if(this.progressChangedValue == 4) {
            this.progressChangedValue = 4;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(adapter.fragmentActivity.getResources().getString(R.string.fps_30));
            adapter.doorbellSetting.setFps(FPS.THIRTY_FPS);
        }

        adapter.seekBarSmoothness.setProgress(this.progressChangedValue);
        ((VideoChildItem) adapter.videoDoorbellLists.get(this.position).getChildItems().get(0)).setSeekBarSmoothness(this.progressChangedValue);
        // Refreshes only this group's header row, found by its flat position minus the first
        // visible position. A header scrolled out of view gives null and is skipped.
        ExpandableListView listView = adapter.mWeakListView.get();
        if(listView != null) {
            long packedPosition = ExpandableListView.getPackedPositionForGroup(this.position);
            int flatPosition = listView.getFlatListPosition(packedPosition);
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int positionInListView = flatPosition - firstVisiblePosition;
            View itemView = listView.getChildAt(positionInListView);
            if(itemView != null) {
                Object tag = itemView.getTag();
                if(tag instanceof VideoAdapter.GroupViewHolder) {
                    @SuppressLint(value = {"ResourceType"}) VideoAdapter.GroupViewHolder groupViewHolder = (VideoAdapter.GroupViewHolder)tag;
                    groupViewHolder.textViewData.setText(adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().getHeaderData());
                }
            }
        }
        // Sends the FPS value rather than the bar position, and does not rebind the list.
        adapter.listner.onChange(adapter.getFPSSetting(this.progressChangedValue), "V_FrameRate");
    }
}
