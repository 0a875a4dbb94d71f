/*
 * Renders the load-more row of the door event list. It chooses the visibility of the text and
 * spinner, and the text colour, from the view model's isLastEnabled and isLoading flags.
 */
package com.fendavel.irisco.videodoorbell.model;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import lannetor.base.RecyclerViewHolderBase;

public class DoorLoadMoreItemViewHolder extends RecyclerViewHolderBase<DoorEventItemViewModel> {
    private ProgressBar progressBar;
    private TextView loadMoreTextView;
    private DesignController designController;

    public DoorLoadMoreItemViewHolder(View view) {
        super(view);
        // Looked up once per holder; it supplies both text colours used in populateFrom.
        designController = DesignController.getInstance(view.getContext());
    }
    @Override
    public void populateFrom(DoorEventItemViewModel viewModel, int position) {
        // The text is set from resources on every bind, before the state below decides whether it
        // shows.
        loadMoreTextView.setText(itemView.getResources().getString(R.string.load_more));
        // Enabled and loading shows the spinner with the general text colour. Enabled but idle
        // hides the spinner and greys the text. Disabled hides the text and the spinner.
        if(viewModel.isLastEnabled()) {
            loadMoreTextView.setVisibility(View.VISIBLE);
            if(viewModel.isLoading()) {
                progressBar.setVisibility(View.VISIBLE);
                loadMoreTextView.setTextColor(designController.getGeneralTextColor());
            } else {
                progressBar.setVisibility(View.GONE);
                loadMoreTextView.setTextColor(designController.getGrayedOutTextColor());
            }
        } else {
            loadMoreTextView.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void initView(View view) {
        // Binds both views; populateFrom calls methods on them, so this must run first.
        loadMoreTextView = view.findViewById(R.id.load_more_text_view);
        progressBar = view.findViewById(R.id.progress_bar);
    }
}
