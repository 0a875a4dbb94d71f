/*
 * Binds the load-more row of the video clip list: a localized load_more label and a progress bar.
 * While the item reports loading, the bar is visible and the label uses the design controller's
 * general text color. Otherwise the bar is gone and the label switches to the grayed-out color.
 * The controller comes from the constructor, and initView must run before populateFrom.
 */
package com.fendavel.irisco.views.viewholders;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.VideoClipItemViewModel;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import lannetor.base.RecyclerViewHolderBase;

public class LoadMoreVideoClipViewHolder extends RecyclerViewHolderBase<VideoClipItemViewModel>{

    private ProgressBar progressBar;
    private TextView loadMoreTextView;

    private DesignController designController;

    public LoadMoreVideoClipViewHolder(View itemView) {
        super(itemView);
        this.designController= DesignController.getInstance(itemView.getContext());
    }

    @Override
    public void populateFrom(VideoClipItemViewModel item, int position) {
        loadMoreTextView.setText(itemView.getResources().getString(R.string.load_more));
        if(item.isLoading()) {
            progressBar.setVisibility(View.VISIBLE);
            loadMoreTextView.setTextColor(designController.getGeneralTextColor());
        }else {
            progressBar.setVisibility(View.GONE);
            loadMoreTextView.setTextColor(designController.getGrayedOutTextColor());
        }
    }

    @Override
    public void initView(View view) {
        loadMoreTextView=(TextView)view.findViewById(R.id.load_more_text_view);
        progressBar=(ProgressBar)view.findViewById(R.id.progress_bar);
    }
}
