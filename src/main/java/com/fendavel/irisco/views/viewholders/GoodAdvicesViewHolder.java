/*
 * Binds one advice row: shows the title, tints the arrow through the design controller fetched at
 * construction, and makes the whole row report taps to the listener. initView must run first,
 * since it stores the row view and looks up the title and arrow.
 */
package com.fendavel.irisco.views.viewholders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.GoodAdviceItem;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import lannetor.base.RecyclerViewHolderBase;

public class GoodAdvicesViewHolder extends RecyclerViewHolderBase<GoodAdviceItem>{

    private TextView textViewTitle;
    private ImageView arrow;

    private IGoodAdvicesListItemViewHolderListener listener;

    private DesignController designController;

    private View view;

    public GoodAdvicesViewHolder(View itemView,IGoodAdvicesListItemViewHolderListener listener) {
        super(itemView);
        this.listener=listener;
        this.designController =DesignController.getInstance(itemView.getContext());
    }

    @Override
    public void initView(View view) {
        this.view=view;
        this.textViewTitle=view.findViewById(R.id.title);
        this.arrow=view.findViewById(R.id.image_arraow);
    }

    @Override
    public void populateFrom(GoodAdviceItem model, int position) {
         // The click listener is replaced on each bind, so a recycled row reports the model it
         // currently shows.
         view.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 listener.onClick(model);
             }
         });

         textViewTitle.setText(model.getTitle());
         if(designController!=null) {
            designController.setImageColor(arrow);
        }
    }
}
