/*
 * Binds one ControlPanel to a list row, showing the panel's user name and an icon chosen from its
 * image index. It also names the icon for accessibility, tints it through the design controller,
 * and passes clicks and long clicks, with the bound model, to the listener. initView looks up the
 * child views and, for non-default designs, installs a highlight background; populateFrom relies
 * on those views having been found. Listeners are replaced on every bind, so a recycled row
 * reports the model it currently shows.
 */
package com.fendavel.irisco.views.viewholders;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.utils.ComplexColor;
import com.fendavel.iriscomodulelib.utils.ControlPanel;

import lannetor.base.RecyclerViewHolderBase;

public class MultiPanelListItemViewHolder extends RecyclerViewHolderBase<ControlPanel> {

    private TextView panelName;
    private ImageView panelImage;
    private View view;
    private IMultiPanelListItemViewHolderListener listener;
    private DesignController designController;

    public MultiPanelListItemViewHolder(View itemView, IMultiPanelListItemViewHolderListener listener) {
        super(itemView);
        this.listener = listener;
        designController = DesignController.getInstance(itemView.getContext());
    }

    @Override
    public void initView(View view) {
        this.view = view;
        panelName = (TextView) view.findViewById(R.id.panelName);
        panelImage = (ImageView) view.findViewById(R.id.panelImage);
        // The highlight colour is looked up by key in a shared colour map. When the key is absent
        // or the default design is active, the row keeps its layout background.
        ComplexColor mainButtonHighlightedColor = RGColorMap.getInstance().getColor("mainButtonHighlightedColor");
        if (!(designController instanceof DefaultDesignController) && mainButtonHighlightedColor != null) {
            ColorDrawable defaultDrawable = new ColorDrawable(Color.TRANSPARENT);
            ColorDrawable colorDrawable = new ColorDrawable(mainButtonHighlightedColor.getHexColor());
            StateListDrawable listDrawableMenu = new StateListDrawable();
            // A StateListDrawable uses the first entry whose states match, and the empty state set
            // matches anything. It must stay last, or selected and pressed rows would never show
            // the highlight.
            listDrawableMenu.addState(new int[] { android.R.attr.state_selected }, colorDrawable);
            listDrawableMenu.addState(new int[] { android.R.attr.state_pressed }, colorDrawable);
            listDrawableMenu.addState(new int[] {}, defaultDrawable);
            view.setBackground(listDrawableMenu);
        }

    }

    @Override
    public void populateFrom(ControlPanel model, int position) {
        panelName.setText(model.getUsername());
        int drawableId = MainScreen.getImageIDFromIndex(model.getImageIndex());
        // -1 means the index maps to no drawable, so the first multi-panel icon is used instead.
        if (drawableId == -1) {
            drawableId = R.drawable.multi_panel_icon0;
        }
        panelImage.setImageResource(drawableId);

        try {
            // getResourceName yields the form package:type/entry, so element 1 of the split is the
            // entry name; for the fallback icon that is multi_panel_icon0. If the name is not
            // found, the description is left unchanged, which on a recycled row is the previous
            // panel's.
            String[] name = view.getResources().getResourceName(drawableId).split("/");
            panelImage.setContentDescription(name[1]);
        } catch (Resources.NotFoundException e) {
        }
        if (designController != null) {
            designController.setImageColor(panelImage);
        }

        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onClick(model);
                    }
                }
        );

        view.setOnLongClickListener(
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        return listener.onLongClick(model);
                    }
                }
        );
    }
}
