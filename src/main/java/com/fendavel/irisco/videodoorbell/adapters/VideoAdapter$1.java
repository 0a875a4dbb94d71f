package com.fendavel.irisco.videodoorbell.adapters;

import android.widget.SeekBar;

import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.videodoorbell.model.Resolution;
import com.fendavel.irisco.videodoorbell.model.VideoChildItem;

/**
 * Resolution bar listener for the group at position. On release it snaps to 0, 10 or 20 and sends
 * level 1 to 3 as "V_Resolution".
 */
class VideoAdapter$1 implements SeekBar.OnSeekBarChangeListener {
    final VideoAdapter adapter;
    final int position;
    int progressChangedValue;

    VideoAdapter$1(VideoAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
        // Starts from the progress stored in the group's first child item.
        this.progressChangedValue = ((VideoChildItem) adapter.videoDoorbellLists.get(this.position).getChildItems().get(0)).getSeekBarResolution();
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
        int value;
        // For example, 7 snaps to 10 (MEDIUM) and sends "2"; 15 snaps to 20 (HIGH) and sends "3";
        // 0 or less gives LOW and sends "1".
        if(this.progressChangedValue <= 0) {
            value = 1;
            this.progressChangedValue = 0;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(RiscoApplication.getCurrentInstance().getResources().getString(R.string.ac_fan_low));
            adapter.doorbellSetting.setResolution(Resolution.LOW);
        }
        else if(this.progressChangedValue <= 10) {
            value = 2;
            this.progressChangedValue = 10;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(RiscoApplication.getCurrentInstance().getResources().getString(R.string.ac_fan_medium));
            adapter.doorbellSetting.setResolution(Resolution.MEDIUM);
        }
        else {
            value = 3;
            this.progressChangedValue = 20;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(RiscoApplication.getCurrentInstance().getResources().getString(R.string.ac_fan_high));
            adapter.doorbellSetting.setResolution(Resolution.HIGH);
        }

        adapter.seekBarResolution.setProgress(this.progressChangedValue);
        ((VideoChildItem) adapter.videoDoorbellLists.get(this.position).getChildItems().get(0)).setSeekBarResolution(this.progressChangedValue);
        adapter.groupHolder.textViewData.setText(adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().getHeaderData());
        adapter.listner.onChange(String.valueOf(value), "V_Resolution");
        adapter.notifyDataSetChanged();
    }
}
