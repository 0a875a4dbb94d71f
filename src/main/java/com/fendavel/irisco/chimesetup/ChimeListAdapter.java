/*
 * Shows chimes in a list, one row per chime, and forwards each row's delete, edit and warning
 * presses to a listener. Rows are recycled through a view holder kept in the row tag. Each bind
 * rewires the buttons to the chime now at that position. Whether a chime is online decides which
 * buttons are shown.
 */
package com.fendavel.irisco.chimesetup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.fendavel.irisco.R;
import com.fendavel.irisco.views.designcontrollers.DesignController;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ChimeListAdapter extends ArrayAdapter<RiscoChime> {

    /**
     * Holds the same list object that is passed to ArrayAdapter, so getCount stays in step with
     * clear and addAll.
     */
    private List<RiscoChime> notificationsList = new ArrayList<>();
    private Context mContext;

    private ChimeItemClickListener listener;


    /**
     * Constructor
     *
     * @param context                The current context.
     * @param list                   The list of chimes to display.
     * @param chimeItemClickListener Receives the delete, edit and warning button presses.
     */
    public ChimeListAdapter(Context context, List<RiscoChime> list, ChimeItemClickListener chimeItemClickListener) {
        super(context, 0, list);
        mContext = context;
        notificationsList = list;
        listener = chimeItemClickListener;
    }

    @Override
    public int getCount() {
        return notificationsList.size();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View listItem = convertView;
        ItemViewHolder holder;
        // A new row is inflated only when there is no view to recycle; the holder avoids repeating
        // the findViewById calls.
        if (listItem == null) {
            listItem = LayoutInflater.from(mContext).inflate(R.layout.item_chime_list, parent, false);
            holder = new ItemViewHolder();

            holder.tvName = listItem.findViewById(R.id.tv_name);
            holder.ivDelete = listItem.findViewById(R.id.iv_delete);
            holder.ivEdit = listItem.findViewById(R.id.iv_edit);
            holder.buttonWarning = listItem.findViewById(R.id.buttonWarning);

            listItem.setTag(holder);

        } else {
            holder = (ItemViewHolder) listItem.getTag();
        }
        WeakReference<ChimeListAdapter> weakReference = new WeakReference<>(this);
        // getting the current chime to display
        RiscoChime chime = notificationsList.get(position);

        holder.tvName.setText(chime.getName());

        // Listeners are replaced on every bind, because a recycled row would otherwise report the
        // chime it showed before.
        holder.ivDelete.setOnClickListener(e -> {
            listener.onDeleteButtonPressed(chime);
        });

        holder.ivEdit.setOnClickListener(e -> {
            listener.onEditButtonPressed(chime);
        });

        // Only this button reaches the listener through a weak reference; if the adapter is gone,
        // the press is ignored.
        holder.buttonWarning.setOnClickListener( e -> {
            ChimeListAdapter chimeListAdapter = weakReference.get();
            if (chimeListAdapter == null) {
                return;
            }
            chimeListAdapter.listener.onWarningButtonPressed(chime);
        });



        // Online chimes show delete and edit, and offline ones show delete and warning; INVISIBLE
        // keeps the hidden buttons' space, so every row keeps the same layout.
        if (chime.online()) {
            holder.ivDelete.setVisibility(View.VISIBLE);
            holder.ivEdit.setVisibility(View.VISIBLE);
            holder.buttonWarning.setVisibility(View.INVISIBLE);
        } else {
            holder.ivDelete.setVisibility(View.VISIBLE);
            holder.ivEdit.setVisibility(View.INVISIBLE);
            holder.buttonWarning.setVisibility(View.VISIBLE);
        }

        DesignController designController = DesignController.getInstance(mContext);
        // Without a design controller, the row keeps its layout's background.
        if (designController != null) {
            designController.setTabViewBackgroundColor(listItem);
        }

        return listItem;
    }

    /**
     * Replaces all rows, then redraws the list.
     */
    public void setNewChimes(List<RiscoChime> chimes) {
        clear();
        addAll(chimes);
        notifyDataSetChanged();
    }

    private class ItemViewHolder {
        TextView tvName;
        ImageView ivDelete;
        ImageView ivEdit;
        ImageButton buttonWarning;
    }

    public interface ChimeItemClickListener {
        void onDeleteButtonPressed(RiscoChime chime);
        void onEditButtonPressed(RiscoChime chime);
        void onWarningButtonPressed(RiscoChime chime);
    }

}
