/*
 * Keeps one shared billing context for a user who already has an account and, in init, picks which
 * billing screen to show from that context's state and whether the worked site's user is grand
 * master. Grand-master users get one of the three ExistingUserFragment screens, and other users
 * get SubscriptionNonGMPopupFragment. Each button on those screens ends in one of three actions:
 * callHome, callSubsFragment, or callExistingUserAckAPI, which itself ends in callHome.
 * needToShowPopForExistingUser is a separate check on the current RGSystem site that answers
 * whether such a popup is due at all. Call getInstance first, then init, before reading
 * endUserBillingContext().
 */
package com.fendavel.irisco.subscriptionplan.sdk;

import androidx.fragment.app.FragmentActivity;

import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.fragments.SitesFragment;
import com.fendavel.irisco.subscriptionplan.ExistingUserFragmentOne;
import com.fendavel.irisco.subscriptionplan.ExistingUserFragmentThree;
import com.fendavel.irisco.subscriptionplan.ExistingUserFragmentTwo;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.pay.SubClickListener;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionNonGMPopupFragment;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionState;
import com.fendavel.irisco.wuws.model.EndUserBillingContext;
import com.fendavel.irisco.wuws.response.SiteBillingDetails;
import com.fendavel.iriscomodulelib.module.RGSystem;

/**
 * Handle billing for existing user
 */
public class RiscoPayExistingUser {

    /**
     * Set by each init call before its null check, so a call with null clears any earlier context.
     */
    private EndUserBillingContext endUserBillingContext;
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static RiscoPayExistingUser riscoPayExistingUser;

    public EndUserBillingContext endUserBillingContext() {
        return endUserBillingContext;
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized RiscoPayExistingUser getInstance() {
        if (riscoPayExistingUser == null)
            riscoPayExistingUser = new RiscoPayExistingUser();

        return riscoPayExistingUser;
    }

    /**
     * Returns false for a null context and for states with no case below, such as NotExposed (0)
     * or ExistingUserOnFreeTrialAcknowledged (2). It returns true for states 1, 3, 4, 5 and 6,
     * even when the non-grand-master branch ends up showing nothing.
     */
    public boolean init(EndUserBillingContext endUserBillingContext, FragmentActivity activity) {
        this.endUserBillingContext = endUserBillingContext;

        if (endUserBillingContext == null) return false;

        // Built before the switch so the grace-period and exposed cases can share one instance and
        // one click listener; setOnGrace later tells them apart.
        ExistingUserFragmentThree existingUserAcknowledged = new ExistingUserFragmentThree();
        existingUserAcknowledged.setOnClickListener(view -> {
            switch (view.getId()) {
                case R.id.subscribeBtn:
                    try {
                        // A failed removal is only logged, so the subscription screen still opens.
                        FragmentUtils.removeFromStack(existingUserAcknowledged);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    callSubsFragment(activity);
                    break;
                default:
                    // The state is read when the click happens. For exposed states (5, 6) the user
                    // goes back to the sites screen chosen by activity type; any other activity
                    // type changes nothing, because the break still runs. For a grace state such
                    // as 4, the click falls through to callHome.
                    if (endUserBillingContext.getState() == EndUserState.NewUserExposed || endUserBillingContext.getState() == EndUserState.ExistingUserExposed) {
                        if (activity instanceof AppLaunchActivity || activity instanceof LoginActivity || activity instanceof MainScreen) {
                            if (activity instanceof AppLaunchActivity) {
                                ((AppLaunchActivity) activity).openSitesScreen(true);
                            } else if (activity instanceof LoginActivity) {
                                ((LoginActivity) activity).openSitesList();
                            } else if (activity instanceof MainScreen) {
                                SitesFragment sitesFragment = new SitesFragment();
                                RiscoPayNavigation.getNavigation().replaceFragment(activity, sitesFragment);
                            }
                        }

                        break;
                    }

                    callHome(activity);
                    break;
            }
        });

        switch (endUserBillingContext.getState()) {
            case EndUserState.ExistingUserOnFreeTrialNotAcknowledged:

                // Requires RiscoPay to have a worked site, because its isUserGrandMaster result
                // selects the screen.
                if (RiscoPay.getWorkedSite().isUserGrandMaster()) {
                    ExistingUserFragmentOne existingUserFragmentOne = new ExistingUserFragmentOne();
                    RiscoPayNavigation.getNavigation().replaceFragment(activity, existingUserFragmentOne);

                    existingUserFragmentOne.setOnClickListener(view -> {
                        switch (view.getId()) {
                            case R.id.close:
                                callHome(activity);
                                break;

                            case R.id.doneBtn:
                                // Done acknowledges the free trial on the server; close skips that
                                // and just goes home.
                                callExistingUserAckAPI(activity);
                                break;
                        }
                    });
                } else {
                    SubscriptionNonGMPopupFragment subscriptionNonGMPopupFragment = new SubscriptionNonGMPopupFragment();
                    // The popup is shown only if the site is blocked, or it is on grace and
                    // isDoNotShowAgainForSubUserPopupDeclined() is false. Otherwise nothing is
                    // shown, but init still returns true.
                    if (subscriptionNonGMPopupFragment.isBlocked() || (subscriptionNonGMPopupFragment.isOnGrace() && !RiscoPay.isDoNotShowAgainForSubUserPopupDeclined())) {
                        subscriptionNonGMPopupFragment.setSubClickListener(new SubClickListener() {
                            @Override
                            public void onClickOnSubscription(SiteBillingDetails site) {
                                callHome(activity);
                            }

                            @Override
                            public void onClickOnDoItLetter(Object component) {
                                callHome(activity);
                            }
                        });

                        RiscoPayNavigation.getNavigation().replaceFragment(activity, subscriptionNonGMPopupFragment);
                    }
                }

                return true;


            case EndUserState.ExistingUserOnGracePeriod:

                if (RiscoPay.getWorkedSite().isUserGrandMaster()) {
                    ExistingUserFragmentTwo existingUserOnFreeTrial = new ExistingUserFragmentTwo();
                    RiscoPayNavigation.getNavigation().replaceFragment(activity, existingUserOnFreeTrial);

                    existingUserOnFreeTrial.setClickListener(view -> {
                        switch (view.getId()) {
                            case R.id.close:
                            // Close and the later button both go home; only subscribe leads to the
                            // subscription flow.
                            case R.id.doThisLetter_btn:
                                callHome(activity);
                                break;

                            case R.id.subscribeBtn:
                                try {
                                    FragmentUtils.removeFromStack(existingUserOnFreeTrial);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                callSubsFragment(activity);
                                break;
                        }
                    });
                } else {
                    SubscriptionNonGMPopupFragment subscriptionNonGMPopupFragment = new SubscriptionNonGMPopupFragment();
                    if (subscriptionNonGMPopupFragment.isBlocked() || (subscriptionNonGMPopupFragment.isOnGrace() && !RiscoPay.isDoNotShowAgainForSubUserPopupDeclined())) {
                        subscriptionNonGMPopupFragment.setSubClickListener(new SubClickListener() {
                            @Override
                            public void onClickOnSubscription(SiteBillingDetails site) {
                                callHome(activity);
                            }

                            @Override
                            public void onClickOnDoItLetter(Object component) {
                                callHome(activity);
                            }
                        });

                        RiscoPayNavigation.getNavigation().replaceFragment(activity, subscriptionNonGMPopupFragment);
                    }
                }

                return true;


            case EndUserState.NewUserOnGracePeriod:

                if (RiscoPay.getWorkedSite().isUserGrandMaster()) {
                    // true marks the grace variant of the shared fragment, while the exposed cases
                    // pass false.
                    existingUserAcknowledged.setOnGrace(true);
                    RiscoPayNavigation.getNavigation().replaceFragment(activity, existingUserAcknowledged);
                } else {
                    SubscriptionNonGMPopupFragment subscriptionNonGMPopupFragment = new SubscriptionNonGMPopupFragment();
                    // The title is changed before the popup is shown, for this case and for the
                    // exposed cases; the free-trial and existing-grace popups keep their default
                    // title.
                    subscriptionNonGMPopupFragment.changeTitle(activity.getString(R.string.cloud_subscription));

                    if (subscriptionNonGMPopupFragment.isBlocked() || (subscriptionNonGMPopupFragment.isOnGrace() && !RiscoPay.isDoNotShowAgainForSubUserPopupDeclined())) {
                        subscriptionNonGMPopupFragment.setSubClickListener(new SubClickListener() {
                            @Override
                            public void onClickOnSubscription(SiteBillingDetails site) {
                                callHome(activity);
                            }

                            @Override
                            public void onClickOnDoItLetter(Object component) {
                                callHome(activity);
                            }
                        });

                        RiscoPayNavigation.getNavigation().replaceFragment(activity, subscriptionNonGMPopupFragment);
                    }
                }

                return true;

            case EndUserState.ExistingUserExposed:
            case EndUserState.NewUserExposed:

                if (RiscoPay.getWorkedSite().isUserGrandMaster()) {
                    existingUserAcknowledged.setOnGrace(false);
                    RiscoPayNavigation.getNavigation().replaceFragment(activity, existingUserAcknowledged);
                } else {
                    SubscriptionNonGMPopupFragment subscriptionNonGMPopupFragment = new SubscriptionNonGMPopupFragment();
                    subscriptionNonGMPopupFragment.changeTitle(activity.getString(R.string.cloud_subscription));

                    // Unlike the other cases, exposed states show the non-grand-master popup
                    // without the blocked or grace check.
                    subscriptionNonGMPopupFragment.setSubClickListener(new SubClickListener() {
                        @Override
                        public void onClickOnSubscription(SiteBillingDetails site) {
                            callHome(activity);
                        }

                        @Override
                        public void onClickOnDoItLetter(Object component) {
                            callHome(activity);
                        }
                    });

                    RiscoPayNavigation.getNavigation().replaceFragment(activity, subscriptionNonGMPopupFragment);
                }

                return true;
        }

        // Reached for any state without a case, for example NotExposed.
        return false;
    }

    public void callSubsFragment(FragmentActivity activity) {
        RiscoPayNavigation.getNavigation().navigateToBestSubscription(activity);
    }

    public void callHome(FragmentActivity activity) {
        RiscoPayNavigation.getNavigation().doThisLatter(activity);
    }

    /**
     * A loading dialog is shown first and dismissed only after both calls finish: the free-trial
     * acknowledgement and then the billing data refresh. The acknowledgement response is not
     * inspected, so the refresh and the move home follow whatever it returned.
     */
    public void callExistingUserAckAPI(FragmentActivity activity) {
        DialogManager dialogManager = DialogManager.getInstance();
        dialogManager.showLoadingDialog(activity, "");

        RiscoPay.getInstance(activity).existingUserAcknowledgeFreeTrial(activity, responsePackage -> {
            RiscoPay.getInstance(activity).updateBillingData(activity, object -> {
                dialogManager.dismissDialog();
                callHome(activity);
            });
        });
    }

    /**
     * True only when the state is 1, 3, 5 or 6, the RGSystem site user is grand master, and the
     * basic-access subscription state is none of NotRequired, Active or Canceled.
     * NewUserOnGracePeriod (4) is not included, and activity is not read. For example, state 3
     * with a grand-master user and an Active subscription gives false.
     */
    public boolean needToShowPopForExistingUser(EndUserBillingContext endUserBillingContext, FragmentActivity activity) {
        int cst = endUserBillingContext.getState();

        if ((cst == EndUserState.ExistingUserOnFreeTrialNotAcknowledged ||
                cst == EndUserState.ExistingUserOnGracePeriod ||
                cst == EndUserState.NewUserExposed ||
                cst == EndUserState.ExistingUserExposed)
                &&
                RGSystem.getInstance().getSite().isUserGrandMaster() &&
                RGSystem.getInstance().getSite().getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() != SubscriptionState.NotRequired.getKey()
                &&
                RGSystem.getInstance().getSite().getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() != SubscriptionState.Active.getKey()
                &&
                RGSystem.getInstance().getSite().getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() != SubscriptionState.Canceled.getKey()
        ) {
            return true;
        }

        return false;
    }


    /**
     * Int codes compared against EndUserBillingContext.getState() in init and
     * needToShowPopForExistingUser.
     */
    public static class EndUserState {
        public static final int NotExposed = 0;
        public static final int ExistingUserOnFreeTrialNotAcknowledged = 1;
        public static final int ExistingUserOnFreeTrialAcknowledged = 2;
        public static final int ExistingUserOnGracePeriod = 3;
        public static final int NewUserOnGracePeriod = 4;
        public static final int ExistingUserExposed = 5;
        public static final int NewUserExposed = 6;
    }


}
