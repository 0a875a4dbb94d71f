package com.fendavel.irisco.videodoorbell.adapters;

import android.widget.SeekBar;
import android.widget.TextView;

import com.fendavel.irisco.videodoorbell.model.ImageAdjustmentItem;

/**
 * Image-adjustment bar listener. currentSelect is fixed at construction and picks which property
 * the bar edits; position selects the header to refresh.
 */
class VideoAdapter$5 implements SeekBar.OnSeekBarChangeListener {
    final VideoAdapter adapter;
    final int initialProgress;
    final int position;
    final TextView valueText;
    final int currentSelect;
    final ImageAdjustmentItem imageAdjustmentItem;
    int progressChangedValue;

    VideoAdapter$5(VideoAdapter adapter, int initialProgress, int position, TextView valueText, int currentSelect, ImageAdjustmentItem imageAdjustmentItem) {
        this.adapter = adapter;
        this.initialProgress = initialProgress;
        this.position = position;
        this.valueText = valueText;
        this.currentSelect = currentSelect;
        this.imageAdjustmentItem = imageAdjustmentItem;
        this.progressChangedValue = initialProgress;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
        this.progressChangedValue = i;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Keeps the percent within 0 to 100 before it is converted.
        if(this.progressChangedValue > 100) {
            this.progressChangedValue = 100;
        }
        else if(this.progressChangedValue < 0) {
            this.progressChangedValue = 0;

        }
        adapter.seekBarBrightness.setProgress(this.progressChangedValue);

        adapter.groupHolder.textViewData.setText(adapter.videoDoorbellLists.get(this.position).getVideoHeaderItem().getHeaderData());
        this.valueText.setText(this.progressChangedValue + "%");

        // Converts to the 0 to 255 scale. For example, 50% gives 127.5, which rounds to 128.
        double brightnessValue = this.progressChangedValue * 2.55;
        int bVlaue = (int)Math.round(brightnessValue);
        if(this.currentSelect == 0) {
            this.imageAdjustmentItem.setBrightnessValue(bVlaue);
            adapter.listner.onChange(String.valueOf(bVlaue), "V_Brightness");
        }
        else if(this.currentSelect == 1) {
            this.imageAdjustmentItem.setSharpnessValue(bVlaue);
            adapter.listner.onChange(String.valueOf(bVlaue), "V_Sharpness");
        }
        else if(this.currentSelect == 2) {
            this.imageAdjustmentItem.setSaturationValue(bVlaue);
            adapter.listner.onChange(String.valueOf(bVlaue), "V_Saturation");

        }
        else if(this.currentSelect == 3) {
            this.imageAdjustmentItem.setHueValue(bVlaue);
            // Hue is sent truncated, so 50% stores 128 but sends 127.
            adapter.listner.onChange(String.valueOf((int)brightnessValue), "V_Hue");

        }
        else {
            this.imageAdjustmentItem.setContrastValue(bVlaue);
            adapter.listner.onChange(String.valueOf(bVlaue), "V_Contras");

        }
    }
}
