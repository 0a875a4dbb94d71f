/*
 * Shows the follower list held by the shared RGSystem instance in a RecyclerView, and opens a
 * NotificationStepFragment when a row is tapped. The order of calls matters: onCreate runs
 * loadNotificationItems, and only after that does onCreateView call displayData, which turns those
 * followers into row view models. Each row's view holder reports taps back through onClick, which
 * picks the step and follower to open. The static helpers are independent of the list; each checks
 * whether a follower's email or SMS active-group list contains one numeric code.
 */
package com.fendavel.irisco.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.R;
import com.fendavel.irisco.model.NotificationListItemViewModel;
import com.fendavel.irisco.utils.ConstantsRisco;
import com.fendavel.irisco.utils.SharedState;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.views.viewholders.INotificationListItemViewHolderListener;
import com.fendavel.irisco.views.viewholders.NotificationListItemViewHolder;
import com.fendavel.irisco.wuws.model.Follower;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.util.ArrayList;

import lannetor.adapters.RecyclerViewAdapter;
import lannetor.base.IViewHolderFactory;
import lannetor.itemdecoration.DividerItemDecorationColor;

public class NotificationFragment extends Fragment implements INotificationListItemViewHolderListener {

    private static final String TAG = "NotificationFragment";

    private RecyclerView recyclerView;
    /**
     * Set in onCreate and never null after loadNotificationItems runs; displayData reads it to
     * build the adapter rows.
     */
    private ArrayList<Follower> notificationItems;

    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Pads the top of the root view by the action bar height so the list starts below that
        // bar.
        View view = inflater.inflate(R.layout.fragment_notification_list, container, false);
        int actionBarSize = ConstantsRisco.getActionBarSize(getActivity());
        view.setPadding(0, actionBarSize, 0, 0);

        recyclerView = view.findViewById(R.id.recycler_view);
        // Needs recyclerView to be found first and notificationItems to be filled, which onCreate
        // already did.
        displayData();
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the list exists when displayData builds the adapter.
        loadNotificationItems();
    }

    /**
     * Chooses the step from the row: the row flagged last opens step 1 with a new empty Follower
     * and no image, and any other row opens step 3 with that row's follower and the image URI
     * stored for its follower id.
     */
    @Override
    public void onClick(NotificationListItemViewModel viewModel) {
        // The fragment transaction and the title updates below all need a live activity, so a tap
        // after detaching does nothing.
        if (getActivity() == null)
            return;

        int stepNumber = 1;
        Follower follower;
        Uri uriImeges;

        if (viewModel.isLast()) {
            follower = new Follower();
            uriImeges = null;
        } else {
            stepNumber = 3;
            follower = viewModel.getAlert();
            uriImeges = RGSystem.getInstance().getAlertImeges().get(follower.getFollowerId());
        }

        NotificationStepFragment notificationStepFragment = new NotificationStepFragment(stepNumber, follower, uriImeges);
        // Replaces the contents of frame_container and adds to the back stack, so Back brings this
        // list back.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, notificationStepFragment).addToBackStack(null).commit();

        getActivity().setTitle(getActivity().getString(R.string.title_activity_notification_1_2));

        // Stores the same title resource id in SharedState as well as on the activity, so other
        // code reading SharedState sees the step title.
        SharedState.setActionBarTitleStringResourceId(R.string.title_activity_notification_1_2);
    }

    @SuppressWarnings("unchecked")
    private void displayData() {
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // Takes the divider colour from the shared DesignController so the list separators match
        // the app design.
        int dividerColor = DesignController.getInstance(getActivity()).getListSeparatorColor();
        recyclerView.addItemDecoration(new DividerItemDecorationColor(
                getActivity(), dividerColor, 1));
        // Setting LayoutManager to RecyclerView
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Captured so the anonymous factory can hand this fragment to every view holder it
        // creates, which routes row taps to onClick.
        NotificationFragment listener = NotificationFragment.this;
        IViewHolderFactory<NotificationListItemViewModel, NotificationListItemViewHolder> viewHolderFactory = new IViewHolderFactory<NotificationListItemViewModel, NotificationListItemViewHolder>() {
            @Override
            public NotificationListItemViewHolder create(View itemView) {
                return new NotificationListItemViewHolder(itemView, listener);
            }
        };

        // The adapter is built once from this snapshot, so later changes to the follower list show
        // only when the view is created again.
        ArrayList<NotificationListItemViewModel> notificationListItemViewModels = ConstantsRisco.convertNotificationListData(notificationItems);
        RecyclerViewAdapter<NotificationListItemViewModel, NotificationListItemViewHolder> adapter = new RecyclerViewAdapter<>(
            notificationListItemViewModels,
            R.layout.notification_list_item,
            viewHolderFactory
        );
        // Setting Adapter to RecyclerView
        recyclerView.setAdapter(adapter);
    }

    /**
     * Falls back to an empty list when there is no RGSystem instance or it returns null, so
     * displayData never receives null.
     */
    private void loadNotificationItems() {
        if (RGSystem.getInstance() != null) {
            notificationItems = RGSystem.getInstance().getArrayFollowers();
        }

        if (notificationItems == null) {
            notificationItems = new ArrayList<>();
        }
    }

    /**
     * Returns true when code 1 appears in the follower's email list or SMS list. A null follower,
     * or a null list, counts as having no codes. Example: email [2, 1] and SMS null gives true at
     * email index 1.
     */
    public static boolean alarmNotificationsIsOn(Follower follower) {
        if (follower == null) {
            return false;
        }

        for (int i = 0; (follower.getActiveGroupsPerEmail() != null) && (i < follower.getActiveGroupsPerEmail().size()); i++) {
            if (follower.getActiveGroupsPerEmail().get(i) == 1) {
                return true;
            }
        }

        for (int i = 0; (follower.getActiveGroupsPerSMS() != null) && (i < follower.getActiveGroupsPerSMS().size()); i++) {
            if (follower.getActiveGroupsPerSMS().get(i) == 1) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan as alarmNotificationsIsOn, looking for code 4.
     */
    public static boolean armDisarmNotificationsIsOn(Follower follower) {
        if (follower == null) {
            return false;
        }

        for (int i = 0; (follower.getActiveGroupsPerEmail() != null) && (i < follower.getActiveGroupsPerEmail().size()); i++) {
            if (follower.getActiveGroupsPerEmail().get(i) == 4) {
                return true;
            }
        }

        for (int i = 0; (follower.getActiveGroupsPerSMS() != null) && (i < follower.getActiveGroupsPerSMS().size()); i++) {
            if (follower.getActiveGroupsPerSMS().get(i) == 4) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan as alarmNotificationsIsOn, looking for code 2.
     */
    public static boolean elderyCareNotificationsIsOn(Follower follower) {
        if (follower == null) {
            return false;
        }

        for (int i = 0; (follower.getActiveGroupsPerEmail() != null) && (i < follower.getActiveGroupsPerEmail().size()); i++) {
            if (follower.getActiveGroupsPerEmail().get(i) == 2) {
                return true;
            }
        }

        for (int i = 0; (follower.getActiveGroupsPerSMS() != null) && (i < follower.getActiveGroupsPerSMS().size()); i++) {
            if (follower.getActiveGroupsPerSMS().get(i) == 2) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan as alarmNotificationsIsOn, looking for code 3.
     */
    public static boolean sosNotificationsIsOn(Follower follower) {
        if (follower == null) {
            return false;
        }

        for (int i = 0; (follower.getActiveGroupsPerEmail() != null) && (i < follower.getActiveGroupsPerEmail().size()); i++) {
            if (follower.getActiveGroupsPerEmail().get(i) == 3) {
                return true;
            }
        }

        for (int i = 0; (follower.getActiveGroupsPerSMS() != null) && (i < follower.getActiveGroupsPerSMS().size()); i++) {
            if (follower.getActiveGroupsPerSMS().get(i) == 3) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan as alarmNotificationsIsOn, looking for code 4.
     */
    public static boolean systemStatusNotificationsIsOn(Follower follower) {
        if (follower == null) {
            return false;
        }

        for (int i = 0; (follower.getActiveGroupsPerEmail() != null) && (i < follower.getActiveGroupsPerEmail().size()); i++) {
            if (follower.getActiveGroupsPerEmail().get(i) == 4) {
                return true;
            }
        }

        for (int i = 0; (follower.getActiveGroupsPerSMS() != null) && (i < follower.getActiveGroupsPerSMS().size()); i++) {
            if (follower.getActiveGroupsPerSMS().get(i) == 4) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan as alarmNotificationsIsOn, looking for code 7.
     */
    public static boolean faultsNotificationsIsOn(Follower follower) {
        if (follower == null) {
            return false;
        }

        for (int i = 0; (follower.getActiveGroupsPerEmail() != null) && (i < follower.getActiveGroupsPerEmail().size()); i++) {
            if (follower.getActiveGroupsPerEmail().get(i) == 7) {
                return true;
            }
        }

        for (int i = 0; (follower.getActiveGroupsPerSMS() != null) && (i < follower.getActiveGroupsPerSMS().size()); i++) {
            if (follower.getActiveGroupsPerSMS().get(i) == 7) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan as alarmNotificationsIsOn, looking for code 8.
     */
    public static boolean maintenanceNotificationsIsOn(Follower follower) {
        if (follower == null) {
            return false;
        }

        for (int i = 0; (follower.getActiveGroupsPerEmail() != null) && (i < follower.getActiveGroupsPerEmail().size()); i++) {
            if (follower.getActiveGroupsPerEmail().get(i) == 8) {
                return true;
            }
        }

        for (int i = 0; (follower.getActiveGroupsPerSMS() != null) && (i < follower.getActiveGroupsPerSMS().size()); i++) {
            if (follower.getActiveGroupsPerSMS().get(i) == 8) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same scan as alarmNotificationsIsOn, looking for code 12.
     */
    public static boolean cloudRelatedNotificationsIsOn(Follower follower) {
        if (follower == null) {
            return false;
        }

        for (int i = 0; (follower.getActiveGroupsPerEmail() != null) && (i < follower.getActiveGroupsPerEmail().size()); i++) {
            if (follower.getActiveGroupsPerEmail().get(i) == 12) {
                return true;
            }
        }

        for (int i = 0; (follower.getActiveGroupsPerSMS() != null) && (i < follower.getActiveGroupsPerSMS().size()); i++) {
            if (follower.getActiveGroupsPerSMS().get(i) == 12) {
                return true;
            }
        }

        return false;
    }
}
