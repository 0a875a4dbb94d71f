/*
 * Binds the load-more row of the history list: a localized load_more label plus a progress bar.
 * While the model reports loading, the bar shows and the label uses the design controller's
 * general text color. Otherwise the bar hides and the label takes the grayed-out color. The design
 * controller is fetched once in the constructor, and initView must run before populateFrom.
 */
package com.fendavel.irisco.views.viewholders;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.HistoryItemViewModel;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import lannetor.base.RecyclerViewHolderBase;

public class LoadMoreItemViewHolder extends RecyclerViewHolderBase<HistoryItemViewModel>{

    private ProgressBar progressBar;
    private TextView loadMoreTextView;

    private DesignController designController;

    public LoadMoreItemViewHolder(View itemView) {
        super(itemView);
        this.designController= DesignController.getInstance(itemView.getContext());
    }

    @Override
    public void populateFrom(HistoryItemViewModel model, int position) {
        loadMoreTextView.setText(itemView.getResources().getString(R.string.load_more));
        if(model.isLoading()) {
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
