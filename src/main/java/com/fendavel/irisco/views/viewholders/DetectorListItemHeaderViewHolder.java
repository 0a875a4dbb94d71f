/*
 * Binds a detector section header: sets its text, then has the design controller color the
 * background. If the controller is null at construction, it is looked up again on each bind.
 * initView must run first because populateFrom uses the row view it stores.
 */
package com.fendavel.irisco.views.viewholders;

import android.view.View;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.DetectorHeaderViewModel;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import lannetor.base.RecyclerViewHolderBase;

public class DetectorListItemHeaderViewHolder extends RecyclerViewHolderBase<DetectorHeaderViewModel>{

    private TextView headerText;

    private DesignController designController;

    private View view;

    public DetectorListItemHeaderViewHolder(View itemView) {
        super(itemView);
        this.designController = DesignController.getInstance(itemView.getContext());
    }

    @Override
    public void populateFrom(DetectorHeaderViewModel item, int position) {
        // A null item skips the text, but the background is still styled.
        if(item!=null)
            headerText.setText(item.getHeader());
        if (designController == null) {
            designController = DesignController.getInstance(view.getContext());
        }
        if (designController != null) {
            designController.setTableSectionHeaderBackgroundColor(view);
            // When getColor returns its -1 fallback, no icon color is configured, and the
            // table_section_header color at alpha 255 replaces the controller's background.
            int iconColor = DesignController.getColor("iconColor", -1);
            if (iconColor == -1) {
                view.setBackgroundColor(view.getContext().getResources().getColor(R.color.table_section_header));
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
