/*
 * Shows the billable sites as a selectable list so the user keeps exactly the number of sites the
 * plan allows and gives up the rest. onCreate wraps each site from RiscoPay's billable list in a
 * SubsSite, flags the one matching RiscoPay's worked site and remembers its index. onViewCreated
 * hands those entries, that index and the plan's allowed site count to a SiteAdapter, and
 * registers a selection-change callback that enables the keep button and calls setDisable on the
 * adapter. Keeping stores the unselected sites in RiscoPay and passes them to the action listener.
 * Cancel, the header back button and the hardware back key remove the fragment, go back and report
 * onCancel. While resumed, the MainScreen action bar is hidden and locked.
 */
package com.fendavel.irisco.subscriptionplan;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Size;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.model.StoredImageFetcher;
import com.fendavel.irisco.model.SubsSite;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.subscriptionplan.pay.ActionListener;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.iriscomodulelib.RGColorMap;
import com.fendavel.iriscomodulelib.utils.ComplexColor;

import java.util.ArrayList;
import java.util.List;

public class SitesToKeepFragment extends Fragment implements View.OnClickListener {
    /**
     * Used only as the log tag in the selection-change callback.
     */
    private String TAG = SitesToKeepFragment.class.getSimpleName();

    private RecyclerView recyclerViewSiteList;
    private Subscription subscription;
    private SiteAdapter siteAdapter;
    private List<SubsSite> subSites;
    /**
     * Index in subSites of the entry matching the worked site, passed to the adapter; stays 0 when
     * no billable site matches, and the last match wins if several do.
     */
    private int mPosition;
    private TextView textViewSelectedSite;

    private View back;


    private FragmentActivity activity;
    /**
     * Optional; every call site checks it for null. It receives the unselected sites on keep, and
     * onCancel on any other exit.
     */
    private ActionListener<ArrayList<Site>> actionListener;
    private ImageButton imageButtonBack;

    public void setActionListener(ActionListener<ArrayList<Site>> actionListener) {
        this.actionListener = actionListener;
    }
    private TextView captionTitle;
    private DesignController designController;
    private ImageView imageMenu;


    /**
     * Builds the fragment from code with the full plan object.
     */
    public SitesToKeepFragment(Subscription subscription) {
        this.subscription = subscription;
        // The plan's id is kept in the arguments, which the system hands back to the fragment it
        // creates again with the no-argument constructor.
        Bundle arguments = new Bundle();
        arguments.putString("subscriptionId", subscription.getId());
        setArguments(arguments);
    }

    /**
     * Used when the system re-creates the fragment; onCreate then rebuilds a Subscription holding
     * only the id saved in the arguments.
     */
    public SitesToKeepFragment() {
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After re-creation only the id is restored, which is enough because this class reads
        // nothing from the plan but getId().
        if (subscription == null) {
            subscription = new Subscription();
            subscription.setId(getArguments().getString("subscriptionId"));
        }

        subSites = new ArrayList<>();
        activity = getActivity();
        Site workedSite = RiscoPay.getWorkedSite();

        // Entries are built in billable-list order, so an entry's adapter position equals its
        // index here; for example, with billable sites A, B, C and worked site B, mPosition
        // becomes 1.
        List<Site> billableList = RiscoPay.getInstance(activity).getBillableList();
            for (int i = 0; i < billableList.size(); i++) {
                SubsSite subsSite = new SubsSite();
                if (billableList.get(i).getId() == workedSite.getId()) {
                    subsSite.setWorkingSite(true);
                    mPosition=i;
                } else {
                    subsSite.setWorkingSite(false);
                }
                subsSite.fromSite(billableList.get(i));
                subSites.add(subsSite);
            }

    }

    private TextView cancel;
    private Button buttonKeepSite;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching; the fragment manager adds the returned view to the
        // container.
        View view = inflater.inflate(R.layout.site_to_keep_fragment_ex, container, false);
        //handle design controlls
        designController = DesignController.getInstance(getActivity());
        // Custom styling applies only when a controller exists and is not the default one; the
        // same check guards every styling step below.
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.setScreenBackground(view.findViewById(R.id.relativeLayoutRootCameraPlaybackFragment));
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerViewSiteList = view.findViewById(R.id.site_list);
        textViewSelectedSite = view.findViewById(R.id.selected_site);
        buttonKeepSite = view.findViewById(R.id.keep_site);
        cancel = view.findViewById(R.id.cancel);
        back = view.findViewById(R.id.imageButtonBack);
        back.setOnClickListener(this);
        buttonKeepSite.setOnClickListener(this);
        cancel.setOnClickListener(this);
        // Looks up the same view as back, typed as ImageButton so setAppLogo can recolor its
        // drawable.
        imageButtonBack = ((ImageButton) getView().findViewById(R.id.imageButtonBack));
        // The adapter needs the worked-site index and the allowed count, taken from RiscoPay by
        // plan id.
        siteAdapter = new SiteAdapter(subSites, this, mPosition, RiscoPay.getSiteNumber(subscription.getId()));
        recyclerViewSiteList.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerViewSiteList.setAdapter(siteAdapter);
        // The heading tells the user how many sites to keep, using the same allowed count that
        // onClick enforces.
        textViewSelectedSite.setText(String.format(getContext().getString(R.string.site_to_keep_description), RiscoPay.getSiteNumber(subscription.getId())));
        imageMenu = ((ImageView) getView().findViewById(R.id.image_menu));
        captionTitle = ((TextView) getView().findViewById(R.id.textViewTitleVideoDoorBell));
        //setting change action
        itemChange();
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            designController.styleMainButton(buttonKeepSite);
            designController.setCustomHeaderBackgroundDrawable(view.findViewById(R.id.relativeLayoutHeader));
            cancel.setTextColor(designController.getGrayedOutTextColor());
        }
        //handle design controls
        setAppLogo();

        // The root view must be focusable and focused, or it never receives the back key.
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        SitesToKeepFragment that = this;
        getView().setOnKeyListener((v, keyCode, event) -> {
            // Acting only on ACTION_UP makes one press trigger once; returning true consumes the
            // back key, while other keys return false and pass on.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // handle back button's click listener
                    FragmentUtils.removeFromStack(that);

                    that.activity.onBackPressed();
                    if (that.actionListener != null) {
                        that.actionListener.onCancel();
                    }
                    return true;
                }
            }
            return false;
        });
    }
    /**
     * Styles the header: with a custom design it recolors the back icon and loads the stored logo;
     * otherwise it shows the bundled logo at its natural size.
     */
    private void setAppLogo() {
        if (designController != null && !(designController instanceof DefaultDesignController)) {

            //handle header back icon
            DesignController.setColor(imageButtonBack.getDrawable(), "navigationBarIconColor", Color.WHITE);
            imageMenu.setVisibility(View.VISIBLE);
            StoredImageFetcher fetcher = new StoredImageFetcher(getContext());
            // The size is read before loading; when it is null, no logo is set and the menu image
            // stays empty.
            Size imageSize = fetcher.getImageSize(logoImageName);
            if (imageSize != null) {
                // A logo within 260 by 100 is loaded as is; one of 300 by 80 exceeds the width and
                // is loaded at 181 by 61 instead.
                if (imageSize.getWidth() <= maxLogoWidth && imageSize.getHeight() <= maxLogoHeight) {
                    Drawable image = fetcher.getImage(logoImageName);
                    if (image == null) {
                        // Fallback from the design controller when the fetcher returns no
                        // drawable.
                        image = designController.huaweiWorkAroundSmallLogo(logoImageName, image);
                    }
                    imageMenu.setBackground(image);
                } else {
                    // oversized logos are scaled down
                    Drawable image = fetcher.getImage(logoImageName, new Size(181, 61));
                    if (image == null) {
                        image = designController.huaweiWorkAroundSmallLogo(logoImageName, image);
                    }
                    imageMenu.setBackground(image);
                }
            }
            designController.setGeneralTextColor(captionTitle);

            // When the color map has a title color, it replaces the general text color set on the
            // line above.
            ComplexColor navigationBarTitleFontColor = RGColorMap.getInstance().getColor("navigationBarTitleFontColor");
            if (navigationBarTitleFontColor != null) {
                captionTitle.setTextColor(navigationBarTitleFontColor.getHexColor());
            }
            //handle header back icon
            designController.setActionBarHamburgerIconColor(com.fendavel.irisco.R.drawable.chevron_left_2);
        } else {
            // Default design: wrap-content size so the bundled logo shows at its own dimensions.
            imageMenu.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) imageMenu.getLayoutParams();
            layoutParams1.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            layoutParams1.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            imageMenu.setLayoutParams(layoutParams1);
            imageMenu.setBackgroundResource(R.drawable.risco_small_logo);
        }
    }

    /**
     * Logo size limits in pixels used by setAppLogo; a logo above either limit is loaded scaled.
     */
    private final int maxLogoWidth = 260;
    private final int maxLogoHeight = 100;
    private final String logoImageName = "navigation_bar_logo";

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.keep_site:
                // Both lists are read before the count check, so a failed check leaves RiscoPay
                // and the listener untouched.
                ArrayList<Site> unSelectedSites = siteAdapter.getUnSelectedSites();
                List<Site> selectedSites = siteAdapter.getSelectedSites();
                // The count must match exactly; for example, with 3 allowed sites and 2 selected,
                // an error dialog opens and the fragment stays.
                if (selectedSites.size() != RiscoPay.getSiteNumber(subscription.getId())) {
                    DialogManager.getInstance().showErrorDialog
                            (activity, String.format(getContext().getString(R.string.site_to_keep_description), RiscoPay.getSiteNumber(subscription.getId())),
                                    getContext().getString(R.string.general_error), null, getContext().getDrawable(R.drawable.ic_sub_alert), null);
                    return;
                }
                // The unselected sites stored here are read back by SubsConfirmDialog through
                // RiscoPay.getResignSites, where a non-null list selects the upgrade branch.
                FragmentUtils.removeFromStack(this);
                RiscoPay.setResignSites(unSelectedSites);

                if (actionListener != null) {
                    actionListener.onAction(unSelectedSites);
                }
                break;
            // Cancel and the header back button share one exit path.
            case R.id.cancel:
            case R.id.imageButtonBack:
                FragmentUtils.removeFromStack(this);
                activity.onBackPressed();
                if (actionListener != null) {
                    actionListener.onCancel();
                }
                break;
        }
    }

    private void itemChange() {
        // Runs on each selection change reported by the adapter. The keep button is enabled from
        // one selection up, and setDisable(true) is set once the selection reaches the allowed
        // count. For example, with 2 allowed, selecting a second site sets it true, and
        // deselecting one sets it false again.
        siteAdapter.setOnItemChange(() -> {
            int siteCount = siteAdapter.getSelectedSites().size();
            enableDisableByDesignControll(siteCount);
            if (siteCount <= 0) {
                buttonKeepSite.setEnabled(false);
            } else {
                buttonKeepSite.setEnabled(true);
            }
            if (siteCount >= RiscoPay.getSiteNumber(subscription.getId())) {
                siteAdapter.setDisable(true);
            } else {
                siteAdapter.setDisable(false);
            }
            LogDebug.i(TAG, "Selected site Number " + siteCount);
        });
    }
    /**
     * Only with a custom design and a mainButtonColor entry. At zero selected, the main style is
     * applied first and then overridden by the grayed-out color; otherwise the button takes the
     * mainButtonColor drawable.
     */
    private void enableDisableByDesignControll(int siteCount) {
        ComplexColor complexColor = RGColorMap.getInstance().getColor("mainButtonColor");
        if (designController != null && !(designController instanceof DefaultDesignController)) {
            if (null != complexColor) {
                if (siteCount <= 0) {
                    designController.styleMainButton(buttonKeepSite);
                    buttonKeepSite.setBackgroundColor(getResources().getColor(R.color.grayed_out_text));
                } else {
                    buttonKeepSite.setBackground(complexColor.getDrawableColor());
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the adapter on each resume; the null check covers a resume before the view has
        // been created.
        if (siteAdapter != null) {
            siteAdapter.reset();
        }

        if (getActivity() instanceof MainScreen) {
            MainScreen currentActivity = ((MainScreen) getActivity());
            // Unlocks, hides, then locks again, so the action bar stays hidden while this screen
            // is shown.
            currentActivity.actionBarLock(false);
            currentActivity.actionBarHide();
            currentActivity.actionBarLock(true);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (getActivity() instanceof MainScreen) {
            MainScreen currentActivity = ((MainScreen) getActivity());
            // Unlocks and shows the action bar again when the screen leaves view, undoing
            // onResume.
            currentActivity.actionBarLock(false);
            currentActivity.actionBarShow();
        }
    }
}
