/*
 * Binds a history section header: sets its text and has the design controller style the
 * background. When getColor returns its -1 fallback for iconColor, it falls back to the
 * table_section_header color. The controller is fetched once in the constructor; when it is null,
 * only the text is set.
 */
package com.fendavel.irisco.views.viewholders;

import android.view.View;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.HistoryHeaderViewModel;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import lannetor.base.RecyclerViewHolderBase;

public class HistoryListItemHeaderViewHolder extends RecyclerViewHolderBase<HistoryHeaderViewModel> {

    private TextView headerText;
    private DesignController designController;

    private View view;

    public HistoryListItemHeaderViewHolder(View itemView) {
        super(itemView);
        this.designController = DesignController.getInstance(itemView.getContext());
    }

    @Override
    public void populateFrom(HistoryHeaderViewModel item, int position) {
        headerText.setText(item.getHeader());
        if (designController != null) {
            designController.setTableSectionHeaderBackgroundColor(view);
            int iconColor = DesignController.getColor("iconColor", -1);
            if (iconColor == -1) {
                view.setBackgroundColor(view.getContext().getResources().getColor(R.color.table_section_header));
                // Alpha 255 makes the fallback color fully opaque.
                view.getBackground().setAlpha(255);
            }
        }

    }

    @Override
    public void initView(View view) {
        this.view=view;
        headerText=view.findViewById(R.id.header_text);
    }
}
