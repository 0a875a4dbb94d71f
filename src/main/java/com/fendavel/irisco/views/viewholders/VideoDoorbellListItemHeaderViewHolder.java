/*
 * Shows a section header's text and colours its background through the design controller, falling
 * back to a resource colour.
 */
package com.fendavel.irisco.views.viewholders;

import android.view.View;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.VideoDoorbellHeaderViewModel;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import lannetor.base.RecyclerViewHolderBase;

public class VideoDoorbellListItemHeaderViewHolder extends RecyclerViewHolderBase<VideoDoorbellHeaderViewModel> {

    private TextView headerText;
    private View view;
    private DesignController designController;

    public VideoDoorbellListItemHeaderViewHolder(View itemView) {
        super(itemView);
        designController = DesignController.getInstance(itemView.getContext());
    }

    @Override
    public void initView(View view) {
        this.view = view;
        headerText = (TextView) view.findViewById(R.id.header_text);
    }

    @Override
    public void populateFrom(VideoDoorbellHeaderViewModel model, int position) {
        // A null model leaves the previous header text in place.
        if (model != null) {
            headerText.setText(model.getHeader());
        }
        // The controller is fetched again here when the constructor got none.
        if (designController == null) {
            designController = DesignController.getInstance(view.getContext());
        }
        if (designController != null) {
            designController.setTableSectionHeaderBackgroundColor(view);
            // -1 is the default returned when no iconColor is configured. In that case the
            // background is replaced with the table_section_header resource colour, and its alpha
            // is set to 255, fully opaque.
            int iconColor = DesignController.getColor("iconColor", -1);
            if (iconColor == -1) {
                view.setBackgroundColor(view.getContext().getResources().getColor(R.color.table_section_header));
                view.getBackground().setAlpha(255);
            }
        }

    }

}
