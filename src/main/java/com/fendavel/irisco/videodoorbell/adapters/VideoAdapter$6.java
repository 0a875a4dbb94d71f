package com.fendavel.irisco.videodoorbell.adapters;

import android.widget.SeekBar;

import com.fendavel.irisco.R;
import com.fendavel.irisco.videodoorbell.model.Pir;
import com.fendavel.irisco.videodoorbell.model.VideoChildItem;

/**
 * PIR bar listener for the group at position. Positions 0 to 3 mean disabled, low, medium and
 * high, sent as "V_PIR".
 */
class VideoAdapter$6 implements SeekBar.OnSeekBarChangeListener {
    final VideoAdapter adapter;
    final int position;
    int progressChangedValue;

    VideoAdapter$6(VideoAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
        this.progressChangedValue = ((VideoChildItem) adapter.videoDoorbellLists.get(this.position).getChildItems().get(0)).getSeekBarPir();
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
        // Any other position leaves the setting and header unchanged but is still stored and sent.
        if(this.progressChangedValue == 0) {
            this.progressChangedValue = 0;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(adapter.fragmentActivity.getResources().getString(R.string.disable));
            adapter.doorbellSetting.setPir(Pir.DISABLE);
        }
        else if(this.progressChangedValue == 1) {
            this.progressChangedValue = 1;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(adapter.fragmentActivity.getResources().getString(R.string.ac_fan_low));
            adapter.doorbellSetting.setPir(Pir.LOW);
        }
        else if(this.progressChangedValue == 2) {
            this.progressChangedValue = 2;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(adapter.fragmentActivity.getResources().getString(R.string.ac_fan_medium));
            adapter.doorbellSetting.setPir(Pir.MEDIUM);
        }
        else if(this.progressChangedValue == 3) {
            this.progressChangedValue = 3;
            adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().setHeaderData(adapter.fragmentActivity.getResources().getString(R.string.ac_fan_high));
            adapter.doorbellSetting.setPir(Pir.HIGH);
        }

        adapter.seekBarPir.setProgress(this.progressChangedValue);
        ((VideoChildItem) adapter.videoDoorbellLists.get(this.position).getChildItems().get(0)).setSeekBarPir(this.progressChangedValue);
        adapter.groupHolder.textViewData.setText(adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().getHeaderData());
        adapter.listner.onChange(String.valueOf(this.progressChangedValue), "V_PIR");
        adapter.notifyDataSetChanged();
    }
}
