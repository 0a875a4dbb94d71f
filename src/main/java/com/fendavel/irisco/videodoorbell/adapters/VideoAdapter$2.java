package com.fendavel.irisco.videodoorbell.adapters;

import android.widget.SeekBar;

import com.fendavel.irisco.videodoorbell.model.VideoChildItem;

/**
 * Microphone bar listener. The bar runs 0 to 8, while the stored level and the level sent as
 * "TX_gain" run 1 to 9.
 */
class VideoAdapter$2 implements SeekBar.OnSeekBarChangeListener {
    final VideoAdapter adapter;
    final int position;
    int progressChangedValue;

    VideoAdapter$2(VideoAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
        this.progressChangedValue = ((VideoChildItem) adapter.videoDoorbellLists.get(this.position).getChildItems().get(0)).getSeekBarMicro() - 1;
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
        // Snaps to 0, 2, 4, 6 or 8, with odd positions rounding up: 1 goes to 2, 3 to 4, 5 to 6,
        // and 7 or more to 8.
        if(this.progressChangedValue < 1) {
            this.progressChangedValue = 0;
        }
        else if(this.progressChangedValue <= 1 || this.progressChangedValue > 2) {
            if(this.progressChangedValue < 3) {
                this.progressChangedValue = 2;
            }
            else if(this.progressChangedValue <= 3 || this.progressChangedValue > 4) {
                if(this.progressChangedValue < 5) {
                    this.progressChangedValue = 4;
                }
                else if(this.progressChangedValue <= 5 || this.progressChangedValue > 6) {
                    if(this.progressChangedValue < 7) {
                        this.progressChangedValue = 6;
                    }
                    else if(this.progressChangedValue <= 7 || this.progressChangedValue > 8) {
                        this.progressChangedValue = 8;
                    }
                    else {
                        this.progressChangedValue = 8;
                    }
                }
                else {
                    this.progressChangedValue = 6;
                }
            }
            else {
                this.progressChangedValue = 4;
            }
        }
        else {
            this.progressChangedValue = 2;
        }

        adapter.seekBarMicroPhone.setProgress(this.progressChangedValue);
        // For example, 3 snaps to 4 and is sent as level 5. The cap keeps the level at 9 or below.
        int i = this.progressChangedValue + 1;
        if(i > 9) {
            i = 9;
        }

        adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(i + "");
        adapter.groupHolder.textViewData.setText(adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().getHeaderData());
        ((VideoChildItem) adapter.videoDoorbellLists.get(this.position).getChildItems().get(0)).setSeekBarMicro(i);
        adapter.doorbellSetting.setMicrophoneSensitivity(i);
        adapter.listner.onChange(String.valueOf(i), "TX_gain");
        adapter.notifyDataSetChanged();
    }
}
