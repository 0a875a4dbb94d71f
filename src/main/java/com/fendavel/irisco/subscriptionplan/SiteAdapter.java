/*
 * Lists sites as checkbox rows, keeping each row's checked state on its SubsSite rather than in
 * the view. A clone of the list is taken at construction, and reset() swaps that clone in and
 * clones it again, so taps can be undone more than once. After a tap or a reset, the Runnable from
 * setOnItemChange runs 100 ms later on the posting thread's looper. The host can then read the
 * split through getSelectedSites and getUnSelectedSites. Disabled mode, set by flag 1 or
 * setDisable, forces tapped rows unchecked.
 */
package com.fendavel.irisco.subscriptionplan;

import android.app.AlertDialog;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.SubsSite;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.Site;

import java.util.ArrayList;
import java.util.List;

public class SiteAdapter extends RecyclerView.Adapter<SiteAdapter.SiteViewHolder> {
    private List<SubsSite> subsSites;
    private List<SubsSite> tempList;
    private SitesToKeepFragment mFragment;
    /**
     * Row to preselect on its first bind; it is set to -1 once used.
     */
    private int mPosition;
    private DesignController designController;

    private Runnable onChangeInItem;
    private String TAG = SiteAdapter.class.getSimpleName();
    List<Site> selectedSites = new ArrayList<>();
    ArrayList<Site> unSeleledSites = new ArrayList<>();

    private boolean disable = false;

    /**
     * fragment must be a SitesToKeepFragment or the cast throws. The snapshot is taken here,
     * before mPosition preselects any row.
     */
    public SiteAdapter(List<SubsSite> subsSites, Fragment fragment, int position  ,int flag) {
        this.subsSites = subsSites;
        this.tempList = createClone();
        mFragment = (SitesToKeepFragment) fragment;
        mPosition = position;
        if(flag == 1 )
            disable = true;
    }

    public void setOnItemChange(Runnable runnable) { onChangeInItem = runnable; }

    /**
     * An item whose clone throws is printed and left out, so the snapshot can be shorter than the
     * list.
     */
    private List<SubsSite> createClone() {
        List<SubsSite> list = new ArrayList<>();
        for (int i = 0; i < subsSites.size(); i++) {
            try {
                list.add((SubsSite) subsSites.get(i).clone());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    @NonNull
    @Override
    public SiteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType holds the layout id from getItemViewType, so it is inflated directly.
        View v = inflater.inflate(viewType, parent, false);

        // The design controller is fetched once, from the first parent's context, and reused for
        // later rows.
        if (designController == null) {
            designController = DesignController.getInstance(parent.getContext());
        }
        return new SiteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull SiteViewHolder holder, final int position) {
        SubsSite subsSite = getData(position);

        // With mPosition 2, the first bind of row 2 checks it and clears mPosition. Later rebinds
        // and reset() then leave that row as the user or the snapshot has it.
        if (position == mPosition) {
            subsSite.setCheck(true);
            mPosition = -1;
        }
        holder.checkBox.setChecked(subsSite.isCheck());

        if (designController != null) {
            designController.styleCheckBox(holder.checkBox);
        }

        holder.title.setText(subsSite.getSite().getName());
        holder.checkBox.setChecked(getData(position).isCheck());

        AlertDialog alertDialog[] = {null};
        holder.itemView.setOnClickListener(v -> {

                // When disabled, a tap clears the row. Otherwise the model is flipped from what
                // the checkbox currently shows, and the checkbox then displays the model's new
                // value.
                if(disable){
                    holder.checkBox.setChecked(false);
                    getData(position).setCheck(false);
                }else {
                    getData(position).setCheck(!holder.checkBox.isChecked());
                    holder.checkBox.setChecked(getData(position).isCheck());
                }
            // The callback is posted rather than run, so it sees the updated model after 100 ms;
            // each tap posts its own run.
            if(onChangeInItem != null){
                Handler handler = new Handler();
                handler.postDelayed(onChangeInItem, 100);
            }


        });
    }

    public SubsSite getData(int position) {
        // Returns null for a null or empty list instead of throwing.
        if (subsSites == null || subsSites.isEmpty())
            return null;

        return subsSites.get(position);
    }

    @Override
    public int getItemCount() {
        return subsSites.size();

    }

    /**
     * Affects later taps only; rows that are already checked stay checked.
     */
    public void setDisable(boolean disable){
        this.disable = disable;
    }

    public void reset() {
        // The adapter takes the snapshot and a fresh clone of it becomes the snapshot, so later
        // taps leave the snapshot as it was.
        this.subsSites = tempList;
        this.tempList = createClone();
        notifyDataSetChanged();
        // As after a tap, the callback then sets Keep and the disabled state from the restored
        // selection.
        if(onChangeInItem != null){
            Handler handler = new Handler();
            handler.postDelayed(onChangeInItem, 100);
        }
    }

    public List<Site> getSelectedSites() {
        // The returned list is this adapter's own field, cleared and refilled on each call, so a
        // result kept from an earlier call changes too.
        selectedSites.clear();

        for (int i = 0; i < subsSites.size(); i++) {
            if (subsSites.get(i).isCheck()) {
                selectedSites.add(subsSites.get(i).getSite());
                LogDebug.i(TAG, "Selected Sites" + subsSites.get(i).getSite().getName());
            }

        }
        return selectedSites;
    }

    public ArrayList<Site> getUnSelectedSites() {
        // Reuses the field in the same way as getSelectedSites, clearing and refilling it on every
        // call.
        unSeleledSites.clear();

        for (int i = 0; i < subsSites.size(); i++) {
            if (!subsSites.get(i).isCheck()) {
                unSeleledSites.add(subsSites.get(i).getSite());
                LogDebug.i(TAG, "Un Selected Sites" + subsSites.get(i).getSite().getName());

            }
        }
        return unSeleledSites;
    }


    @Override
    public int getItemViewType(int position) {
        // Every row uses this one layout, and its id doubles as the view type passed to
        // onCreateViewHolder.
        return R.layout.subs_site_adapter;
    }

    public class SiteViewHolder extends RecyclerView.ViewHolder{
        private CheckBox checkBox;
        private TextView title;

        public SiteViewHolder(@NonNull View itemView) {

            super(itemView);

            checkBox = itemView.findViewById(R.id.site);
            title = itemView.findViewById(R.id.title);
            // RTL support is applied once per inflated row, not on each bind.
            CommonUtils.supportRTL(itemView);
        }
    }
}
