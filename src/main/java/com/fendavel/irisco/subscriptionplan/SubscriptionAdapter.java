/*
 * Binds a list of plans to rows and, when selection is on, keeps one plan checked through each
 * plan's own check flag rather than through an adapter position. The constructor seeds the flags
 * from bestPos, a row tap rewrites them, and getSelectedItem scans them. The list handed in is
 * therefore shared state that this adapter changes in place. Every change rebinds all rows, so the
 * radio buttons match the flags.
 */
package com.fendavel.irisco.subscriptionplan;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.utils.CommonUtils;

import java.util.List;

/**
 * Lists subscription plans: name, price per period, what it covers, and whether it is the site's current plan.
 * With selection enabled a tap checks one plan (the best one is checked at the start) and getSelectedItem
 * answers it.
 */
public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.PlanViewHolder> {
    private final FragmentActivity activity;
    private final List<Subscription> subscriptions;
    /**
     * Off until setEnableSelection(true) is called. While it is off, the radio buttons are hidden
     * and taps do nothing, but the flags set by the constructor stay, so getSelectedItem can still
     * return the best plan.
     */
    private boolean enableSelection;

    public SubscriptionAdapter(FragmentActivity activity, List<Subscription> subscriptions) {
        this(activity, subscriptions, -1);
    }

    public SubscriptionAdapter(FragmentActivity activity, List<Subscription> subscriptions, int bestPos) {
        this.activity = activity;
        this.subscriptions = subscriptions;
        // Checks the plan at bestPos and clears every other one. With -1 (from the two-argument
        // constructor) or a position past the end, no plan is checked.
        for (int i = 0; i < subscriptions.size(); i++) subscriptions.get(i).setCheck(i == bestPos);
    }

    /** Shows the selection marks and lets a tap choose a plan. */
    public void setEnableSelection(boolean enableSelection) {
        this.enableSelection = enableSelection;
        notifyDataSetChanged();
    }

    /** The checked plan, or null when none is. */
    public Subscription getSelectedItem() {
        // Returns the first checked plan in list order. The tap handler clears all the others, so
        // after any tap at most one plan is checked.
        for (Subscription s : subscriptions) if (s.isCheck()) return s;
        return null;
    }

    @NonNull
    @Override
    public PlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new PlanViewHolder(LayoutInflater.from(activity).inflate(R.layout.subs_plan_row, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull PlanViewHolder holder, int position) {
        Subscription plan = subscriptions.get(position);
        holder.title.setText(plan.getTitle());
        // Amount and duration are joined by a space: for example, amount 5 and duration "month"
        // give "5 month".
        holder.price.setText(plan.getAmount() + " " + plan.getDuration());
        holder.description.setText(plan.getContent());
        holder.current.setVisibility(plan.isSiteSubscription() ? View.VISIBLE : View.GONE);
        holder.select.setVisibility(enableSelection ? View.VISIBLE : View.GONE);
        holder.select.setChecked(plan.isCheck());
        holder.itemView.setOnClickListener(v -> {
            if (!enableSelection) return;
            // Compares by reference, so only the tapped plan object ends up checked even if two
            // plans hold equal data. notifyDataSetChanged then redraws every row's radio button.
            for (Subscription s : subscriptions) s.setCheck(s == plan);
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return subscriptions.size();
    }

    /** One plan row. */
    static class PlanViewHolder extends RecyclerView.ViewHolder {
        final TextView title, price, description, current;
        final RadioButton select;

        PlanViewHolder(@NonNull View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            price = itemView.findViewById(R.id.price);
            description = itemView.findViewById(R.id.description);
            current = itemView.findViewById(R.id.current_plan);
            select = itemView.findViewById(R.id.plan_selected);
            CommonUtils.supportRTL(itemView);
        }
    }
}
