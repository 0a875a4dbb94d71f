/*
 * Turns a drag on a doorbell's speaker bar into one of four volume levels. It snaps the bar, then
 * writes the level into the adapter's list item, its header text, the doorbell settings and the
 * change listener. It reaches straight into the adapter's fields, so the adapter must have bound
 * its group holder and speaker bar before the user lets go of the bar.
 */
package com.fendavel.irisco.videodoorbell.adapters;

import android.widget.SeekBar;

/**
 * Speaker bar listener. The bar runs 0 to 8, while the stored level and the level sent as
 * "RX_gain" run 1 to 9.
 */
class VideoAdapterSpeakerSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final VideoAdapter adapter;
    final int position;
    /**
     * Last bar position seen. It starts at the stored level of the position's first child item.
     */
    int progressChangedValue;

    VideoAdapterSpeakerSeekBarListener(VideoAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
        this.progressChangedValue = adapter.videoDoorbellLists.get(this.position).getChildItems().get(0).getSeekBarSpeaker();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Records every change, whether or not it came from the user. The real work waits until
        // the finger lifts.
        this.progressChangedValue = progress;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Positions 0 to 1 go to 0, 2 to 4 go to 3, 5 to 7 go to 6, and 8 or more go to 8, so the
        // levels sent are 1, 4, 7 or 9.
        if(this.progressChangedValue < 2) {
            this.progressChangedValue = 0;
        }
        else if(this.progressChangedValue >= 2 && this.progressChangedValue <= 3) {
            this.progressChangedValue = 3;
        }
        else if(this.progressChangedValue < 5) {
            this.progressChangedValue = 3;
        }
        else if(this.progressChangedValue >= 5 && this.progressChangedValue <= 7) {
            this.progressChangedValue = 6;
        }
        else if(this.progressChangedValue < 7) {
            this.progressChangedValue = 6;
        }
        else if(this.progressChangedValue >= 7 && this.progressChangedValue <= 8) {
            this.progressChangedValue = 8;
        }
        else {
            this.progressChangedValue = 8;
        }

        // Snaps the adapter's own speaker bar field, which is not necessarily the seekBar passed
        // in.
        adapter.seekBarSpeaker.setProgress(this.progressChangedValue);
        // Converts the bar position to a stored level: for example, position 4 snaps to 3 and
        // gives level 4.
        int i = this.progressChangedValue + 1;
        if(i > 9) {
            i = 9;
        }

        // The header data, header text, child item and settings all get the same level before the
        // listener is told.
        adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(i + "");
        adapter.groupHolder.textViewData.setText(adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().getHeaderData());
        adapter.videoDoorbellLists.get(this.position).getChildItems().get(0).setSeekBarSpeaker(i);
        adapter.doorbellSetting.setSpeakerVolume(i);
        adapter.listner.onChange(String.valueOf(i), "RX_gain");
        // The model is written before this call, so the rebind shows the new level.
        adapter.notifyDataSetChanged();
    }
}
