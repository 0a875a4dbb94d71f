package com.fendavel.irisco.videodoorbell.adapters;

import android.widget.SeekBar;

import com.fendavel.irisco.R;
import com.fendavel.irisco.videodoorbell.model.Sensitivity;
import com.fendavel.irisco.videodoorbell.model.VideoChildItem;

/**
 * Motion sensitivity bar listener for the group at position. Positions 0 to 5 mean disable, min,
 * low, medium, high and max, and the position is sent as "V_MotionSensitivity".
 */
class VideoAdapter$7 implements SeekBar.OnSeekBarChangeListener {
    final VideoAdapter adapter;
    final int position;
    int progressChangedValue;

    VideoAdapter$7(VideoAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
        this.progressChangedValue = ((VideoChildItem) adapter.videoDoorbellLists.get(this.position).getChildItems().get(0)).getSeekBarSensitivity();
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
        // Any other position leaves the setting and header unchanged, but it is still stored and
        // sent.
        if(this.progressChangedValue == 0) {
            this.progressChangedValue = 0;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(adapter.fragmentActivity.getResources().getString(R.string.disable));
            adapter.doorbellSetting.setSensitivity(Sensitivity.DISABLE);
        }
        else if(this.progressChangedValue == 1) {
            this.progressChangedValue = 1;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(adapter.fragmentActivity.getResources().getString(R.string.min));
            adapter.doorbellSetting.setSensitivity(Sensitivity.MIN);
        }
        else if(this.progressChangedValue == 2) {
            this.progressChangedValue = 2;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(adapter.fragmentActivity.getResources().getString(R.string.ac_fan_low));
            adapter.doorbellSetting.setSensitivity(Sensitivity.LOW);
        }
        else if(this.progressChangedValue == 3) {
            this.progressChangedValue = 3;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(adapter.fragmentActivity.getResources().getString(R.string.ac_fan_medium));
            adapter.doorbellSetting.setSensitivity(Sensitivity.MEDIUM);
        }
        else if(this.progressChangedValue == 4) {
            this.progressChangedValue = 4;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(adapter.fragmentActivity.getResources().getString(R.string.ac_fan_high));
            adapter.doorbellSetting.setSensitivity(Sensitivity.HIGH);
        }
        else if(this.progressChangedValue == 5) {
            this.progressChangedValue = 5;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(adapter.fragmentActivity.getResources().getString(R.string.Max));
            adapter.doorbellSetting.setSensitivity(Sensitivity.MAX);
        }

        // The position is written back to the bar and the child item, so a rebind restores it. The
        // header text is set through the shared holder, then the list is rebound.
        adapter.seekBarSensitivity.setProgress(this.progressChangedValue);
        ((VideoChildItem) adapter.videoDoorbellLists.get(this.position).getChildItems().get(0)).setSeekBarSensitivity(this.progressChangedValue);
        adapter.groupHolder.textViewData.setText(adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().getHeaderData());

        adapter.listner.onChange(String.valueOf(this.progressChangedValue), "V_MotionSensitivity");
        adapter.notifyDataSetChanged();
    }
}
