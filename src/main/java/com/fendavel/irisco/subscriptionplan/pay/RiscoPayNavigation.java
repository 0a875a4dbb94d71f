/*
 * Decides which subscription screens the app shows and where the user lands after them. A lazily
 * created shared instance swaps fragments into a container chosen by the host activity's type. It
 * records the last screen in mFragment so onAlarmStarted can close it. checkSubscription and
 * openMainScreen read the worked site's billing state from RiscoPay and pick a popup for
 * grand-master or other users. doThisLatter is the common exit: it starts MainScreen and finishes
 * the current activity. A flag limits the not-optimal popup to one showing until resetNonOptimal.
 */
package com.fendavel.irisco.subscriptionplan.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.LoginActivity;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.fragments.FragmentUtils;
import com.fendavel.irisco.fragments.SitesFragment;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.subscriptionplan.BestSubscriptionFragment;
import com.fendavel.irisco.subscriptionplan.ChangeBestSubs;
import com.fendavel.irisco.subscriptionplan.ExistingUserFragmentOne;
import com.fendavel.irisco.subscriptionplan.ExistingUserFragmentThree;
import com.fendavel.irisco.subscriptionplan.ExistingUserFragmentTwo;
import com.fendavel.irisco.subscriptionplan.SubsConfirmDialog;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPay;
import com.fendavel.irisco.subscriptionplan.sdk.RiscoPayExistingUser;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.response.SiteBillingDetails;
import com.fendavel.irisco.wuws.response.SiteLogin;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

public class RiscoPayNavigation {
    private String TAG = RiscoPayNavigation.class.getSimpleName();
    /**
     * Bundle flag read by BestSubscriptionFragment: true from
     * navigateToBestSubscription(activity), false from the navigateToUserSubscription variants.
     */
    public static final String SUBSCRPTION_VIEW = "SUBSCRPTION_VIEW";
    public static final String SUBSCRPTION_VIEW_SITE = "SUBSCRPTION_VIEW_SITE";

    private static RiscoPayNavigation navigation;

    /**
     * Created on first call and then reused, so mFragment and the not-optimal flag persist across
     * all callers.
     */
    public static RiscoPayNavigation getNavigation() {
        if (navigation == null)
            navigation = new RiscoPayNavigation();
        return navigation;
    }

    /**
     * Opens the best-subscription screen with SUBSCRPTION_VIEW true; deferring leaves for
     * MainScreen, and asking for other plans pushes ChangeBestSubs into the same container.
     */
    public void navigateToBestSubscription(FragmentActivity activity) {
        BestSubscriptionFragment bestSubscriptionFragment = new BestSubscriptionFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SUBSCRPTION_VIEW, true);
        bestSubscriptionFragment.setArguments(bundle);
        bestSubscriptionFragment.setSubClickListener(new BestSubListener() {
            @Override
            public void onClickOnDoItLetter(Fragment fragment) {
                doThisLatter(activity, fragment);
            }

            @Override
            public void selectBestSubs() {
                ChangeBestSubs changeBestSubs = new ChangeBestSubs();
                replaceFragment(activity, changeBestSubs);
            }
        });
        replaceFragment(activity, bestSubscriptionFragment);
    }

    public void changeBestSubs(FragmentActivity activity) {
        ChangeBestSubs changeBestSubs = new ChangeBestSubs();
        replaceFragment(activity, changeBestSubs);
    }

    /**
     * Container by host: MainScreen uses frame_container, AppLaunchActivity
     * relativeLayoutAppLaunch, and any other activity, such as LoginActivity,
     * relativeLayoutRootLogin, which that activity's layout has to contain.
     */
    public void replaceFragment(FragmentActivity activity, Fragment nextFragment) {
        int container;
        // Recorded before the commit so onAlarmStarted can find the screen now showing.
        mFragment = nextFragment;
        if (activity instanceof MainScreen) {
            container = R.id.frame_container;
        } else if (activity instanceof AppLaunchActivity) {
            container = R.id.relativeLayoutAppLaunch;
        } else {
            container = R.id.relativeLayoutRootLogin;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(container, nextFragment);
        // Each screen goes on the back stack, so Back returns to the previous one.
        fragmentTransaction.addToBackStack(null);
        // commitAllowingStateLoss lets this run even after the activity has saved its state; the
        // transaction may then be lost if that state is restored.
        fragmentTransaction.commitAllowingStateLoss();
    }


    /**
     * Shows the dialog over the current screen and records it in mFragment, just like
     * replaceFragment.
     */
    public void showFragment(FragmentActivity activity, DialogFragment nextFragment) {
        mFragment = nextFragment;
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        nextFragment.show(fragmentManager, null);
    }

    private Fragment mFragment = null;

    /**
     * True once the not-optimal popup has been shown; showIfNonOptimal then skips it until
     * resetNonOptimal clears the flag.
     */
    private AtomicBoolean nonOptimalShown = new AtomicBoolean(false);

    public void resetNonOptimal() {
        nonOptimalShown.set(false);
    }

    /**
     * Only grand masters of the worked site get the popup. It needs a RiscoPay state other than
     * SubscriptionOptimal, must not have been shown yet, and must not have been declined for this
     * site id.
     */
    public void showIfNonOptimal(FragmentActivity activity) {

        if (RiscoPay.getWorkedSite().isUserGrandMaster()) {
            RiscoPay.SubscriptionCampationState subscriptionCampationState = RiscoPay.getInstance(activity).isUserHaveNonOptimalSubscription();
            if (subscriptionCampationState != RiscoPay.SubscriptionCampationState.SubscriptionOptimal && !nonOptimalShown.get()) {
                // Check preference here
                if (RiscoPay.isNonOptimalPopupDeclined(RiscoPay.getWorkedSite().getId())) return;
                // Show popup if preference not setup
                SubscriptionIsNotOptimalFragment subscriptionIsNotOptimalFragment = new SubscriptionIsNotOptimalFragment();
                showFragment(activity, subscriptionIsNotOptimalFragment);
                // Set only after showing; the declined-preference return above leaves the flag
                // false.
                nonOptimalShown.set(true);
            }
        }
    }


    /**
     * check user have subscribe or not
     *
     * @param activity
     */
    public boolean checkSubscription(FragmentActivity activity) {
        // Shared by the popups built below: subscribing opens the best-subscription screen,
        // deferring leaves for MainScreen.
        SubClickListener subClickListener = new SubClickListener() {

            @Override
            public void onClickOnSubscription(SiteBillingDetails siteBillingDetails) {

                navigateToBestSubscription(activity);
            }

            @Override
            public void onClickOnDoItLetter(Object Object) {
                doThisLatter(activity, Object);
            }
        };

        RGSystem system = RGSystem.getInstance();
        Site site = RiscoPay.getWorkedSite();
        Fragment fragment = null;
        // A return of true means no popup was placed and the caller should continue; false means a
        // screen replaced the current one. Missing billing details or an alarm in progress lets
        // the caller continue.
        if (site.getSiteBillingDetails() == null) return true;

        if (RGSystem.getInstance() != null && RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM)
            return true;


        // Three bands of the basic-access state. NotRequired and Active need no popup. The six
        // pay, grace, suspended and expired states get a blocking popup. Any other state may get
        // an expiry reminder.
        if (site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.NotRequired.getKey() ||
                site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.Active.getKey()) {
        } else if (site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.OwnerHasToPay.getKey() ||
                site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.OwnerHasToPayCurrentlyOnGrace.getKey() ||
                site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.OwnerHasToPaySubscriptionCanceled.getKey() ||
                site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.Suspended.getKey() ||
                site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.OnGrace.getKey() ||
                site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.Expired.getKey()) {
            // Non-grand-master users see the non-GM popup only if it reports on-grace or blocked;
            // otherwise the caller continues.
            if (!site.isUserGrandMaster()) { //non grand master

                fragment = new SubscriptionNonGMPopupFragment();
                // For a cancelled subscription the popup appears only within 7 days of expiry and
                // only if the user has not opted out. With dayDiff 3 and no opt-out it is shown;
                // with 10 the caller continues. A parse failure makes dayDiff -1, which also
                // passes the check.
                if (site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.OwnerHasToPaySubscriptionCanceled.getKey()) {
                    if (dayDiff() <= 7) {
                        if (RiscoPay.isDoNotShowAgainForSubUserPopupDeclined())
                            return true;
                    } else {
                        return true;
                    }
                }
                if (((SubscriptionNonGMPopupFragment) fragment).isOnGrace() || ((SubscriptionNonGMPopupFragment) fragment).isBlocked()) {
                    ((SubscriptionNonGMPopupFragment) fragment).setSubClickListener(subClickListener);
                } else {
                    return true;
                }

            } else { //grand master

                // Grand masters get ExistingUserFragmentThree; its subscribe button opens the
                // best-subscription screen and any other click counts as cancel.
                fragment = new ExistingUserFragmentThree();
                ((ExistingUserFragmentThree) fragment).setOnClickListener(v -> {
                    if (v.getId() == R.id.subscribeBtn) {
                        //subscribe button click
                        getNavigation().navigateToBestSubscription(activity);
                    } else {
                        //cancel button click
                        int subscriptionState = RGSystem.getInstance().getEndUserBillingContext().getState();
                        // billing context states 5 and 6 go back to the sites list
                        if (subscriptionState == 5 || subscriptionState == 6) {
                            // Only AppLaunchActivity and LoginActivity hosts act here; on any
                            // other host, cancelling in states 5 and 6 does nothing.
                            if (activity instanceof AppLaunchActivity || activity instanceof LoginActivity) {
                                if (activity instanceof AppLaunchActivity) {
                                    ((AppLaunchActivity) activity).openSitesScreen(true);
                                } else if (activity instanceof LoginActivity) {
                                    ((LoginActivity) activity).openSitesList();
                                }
                            }
                        } else {
                            // Cancelling in any other state continues to MainScreen.
                            getNavigation().doThisLatter(activity);
                        }
                    }
                });
            }

        } else {
            //need to show remainder
            if (needToShowSubsEndRemainder(site.getSiteBillingDetails())) {
                // Grand-master status picks the reminder type; non-GM users need the 7-day window
                // again, measured from the worked site's expiry date.
                if (!site.isUserGrandMaster()) {
                    if (dayDiff()  > 7){
                        return true;
                    }
                    fragment = new SubscriptionNonGMPopupFragment();
                    ((SubscriptionNonGMPopupFragment) fragment).setSubClickListener(subClickListener);
                } else {
                    // The GM popup receives the raw state key, while callSubscriptionDialog builds
                    // it from a SiteLogin instead.
                    fragment = new SubscriptionGMPopupFragment(site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState());
                    ((SubscriptionGMPopupFragment) fragment).setSubClickListener(subClickListener);
                }
            }

        }
        // No popup was chosen for this state, so the caller proceeds.
        if (fragment == null) return true;
        replaceFragment(activity, fragment);

        return false;
    }

    /**
     * Days from now to the worked site's expiry, by RiscoPay.dayDifference(now, expiry). Missing
     * data or an unparsable date yields -1, which callers comparing with 7 treat as inside the
     * window.
     */
    public static long dayDiff(){
        // The pattern has no zone field, so the expiry is read in the device's default time zone.
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date date = formatDate.parse(RiscoPay.getWorkedSite().getSiteBillingDetails().getBasicAccess().getSubscriptionExpireDate());
            long day = RiscoPay.dayDifference(new Date(), date);
            return day;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Reminder is due when dayDifference is at most 7, no auto-renew product is set (null or
     * empty), and the state is not OnFreeTrial. Missing data or an unparsable date gives false.
     */
    private boolean needToShowSubsEndRemainder(SiteBillingDetails mSiteBillingDetails) {
        SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            Date date = formatDate.parse(mSiteBillingDetails.getBasicAccess().getSubscriptionExpireDate());
            long day = RiscoPay.dayDifference(new Date(), date);
            String getAutoRenewProductId = mSiteBillingDetails.getBasicAccess().getAutoRenewProductId();
            if (day <= 7 && (mSiteBillingDetails.getBasicAccess().getAutoRenewProductId() == null || mSiteBillingDetails.getBasicAccess().getAutoRenewProductId().isEmpty())
                    && mSiteBillingDetails.getBasicAccess().getSiteSubscriptionState() != SubscriptionState.OnFreeTrial.getKey()) {
                return true;
            } else
                return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Decides where to go after login or site selection: straight to MainScreen during an alarm,
     * with missing billing data, or when the state is NotRequired or Active. Otherwise it hides
     * the keyboard and runs checkSubscription, moving on only if that placed no popup.
     */
    public void openMainScreen(FragmentActivity activity) {
        DialogManager.getInstance().dismissDialog();

        View view = activity.getCurrentFocus();
        RGSystem system = RGSystem.getInstance();
        Site site = RiscoPay.getWorkedSite();

        // The alarm check comes first, so no subscription screen is shown while an alarm is
        // active.
        if (RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM) {
            doThisLatter(activity);
            return;
        }

        if (site == null || site.getSiteBillingDetails() == null) {
            doThisLatter(activity);
            return;
        }
        if (site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.NotRequired.getKey() ||
                site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.Active.getKey()) {
            doThisLatter(activity);
        } else if (site.getSiteBillingDetails() != null && site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.Canceled.getKey()) {

            // The keyboard is hidden before any popup is swapped in.
            if (view != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
            // On MainScreen, continuing means opening the multi-panel view; on other hosts it
            // starts MainScreen.
            if (activity instanceof MainScreen) {
                if (checkSubscription(activity)) {
                    ((MainScreen) activity).onFragmentInteraction("multi_panel_interaction");
                }

            } else {
                if (checkSubscription(activity)) {
                    doThisLatter(activity,this);
                }
            }

        } else {
            // States other than NotRequired, Active and Canceled land here.
            Log.e(TAG, "openMainScreen: " + site.getSiteBillingDetails());
            // RiscoPayExistingUser.init gets the end-user billing context first; only when it
            // returns false does the subscription check run. When it returns true, nothing further
            // happens here.
            if (!RiscoPayExistingUser.getInstance().init(system.getEndUserBillingContext(), activity)) {
                if (view != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
                if (activity instanceof MainScreen) {
                    if (checkSubscription(activity)) {
                        ((MainScreen) activity).onFragmentInteraction("multi_panel_interaction");
                    }
                } else {
                    if (checkSubscription(activity)) {
                        doThisLatter(activity,this);
                    }
                }
            }
        }
    }


    /**
     * Non-GM popup with its title replaced by the cloud subscription string.
     */
    private void showContactToSiteGrandMaster(FragmentActivity activity) {
        SubscriptionNonGMPopupFragment nonGMPopupFragment = new SubscriptionNonGMPopupFragment();
        nonGMPopupFragment.changeTitle(activity.getString(R.string.cloud_subscription));
        replaceFragment(activity, nonGMPopupFragment);
    }


    //shows the subscription popup for the worked site
    public void callSubscriptionDialog(SiteLogin site, FragmentActivity activity) {
        Fragment fragment = null;
        // Any loading dialog is dismissed before the popup decision, even when an alarm or a
        // missing site returns early.
        DialogManager.getInstance().dismissDialogLoading();
        RGSystem system = RGSystem.getInstance();

        SubClickListener subClickListener = new SubClickListener() {
            @Override
            public void onClickOnSubscription(SiteBillingDetails siteBillingDetails) {
                navigateToBestSubscription(activity);
            }

            @Override
            public void onClickOnDoItLetter(Object Object) {
                doThisLatter(activity, Object);
            }
        };

        // No popup during an alarm or without a worked site. The GM decision uses RiscoPay's
        // worked site, while the passed SiteLogin goes only to the GM popup.
        if (RGSystem.getInstance() != null && RGSystem.getInstance().getSystemStatusCode() == RGSystem.SystemStatusCode.ALARM)
            return;

        Site workedSite = RiscoPay.getWorkedSite();
        if (workedSite == null) return;
        if (!workedSite.isUserGrandMaster())
        {
            fragment = new SubscriptionNonGMPopupFragment();
            ((SubscriptionNonGMPopupFragment) fragment).setSubClickListener(subClickListener);
        } else {
            fragment = new SubscriptionGMPopupFragment(site);
            ((SubscriptionGMPopupFragment) fragment).setSubClickListener(subClickListener);
        }
        replaceFragment(activity, fragment);
    }


    //for PlayStore billing errors
    public void billingError(FragmentActivity activity, String message, String actionButton, int selectIndex, boolean back) {
        SubsConfirmDialog subsConfirmDialog = new SubsConfirmDialog();
        // selectIndex and back set which dialog buttons show; the button label travels under the
        // key actionButton1.
        subsConfirmDialog.setButtonVisibility(selectIndex,back);
        subsConfirmDialog.setActionListener(new ActionListener<Object>() {
            @Override
            public void onAction(Object item) {
                // The action closes the dialog through its own back handling; cancel does nothing.
                subsConfirmDialog.onBackPressed();
            }

            @Override
            public void onCancel() {
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("actionButton1", actionButton);
        bundle.putString("message", message);
        subsConfirmDialog.setArguments(bundle);
        replaceFragment(activity, subsConfirmDialog);
    }

    //for PlayStore billing errors
    public void billingError(FragmentActivity activity, String message) {
        // Message-only variant: no button label or visibility settings are passed, so the dialog
        // uses its defaults.
        SubsConfirmDialog subsConfirmDialog = new SubsConfirmDialog();
        subsConfirmDialog.setActionListener(new ActionListener<Object>() {
            @Override
            public void onAction(Object item) {
                subsConfirmDialog.onBackPressed();
            }

            @Override
            public void onCancel() {
            }
        });
        Bundle bundle = new Bundle();
        bundle.putString("message", message);
        subsConfirmDialog.setArguments(bundle);
        replaceFragment(activity, subsConfirmDialog);
    }

    /* show  support Platformconflict dialog */
    public void showPlatformConflict(FragmentActivity activity) {
        // Shown through DialogManager rather than a fragment container, so mFragment is left
        // unchanged.
        DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.warning_subscribe_other_plateform), "  ", activity.getString(R.string.close), activity.getDrawable(R.drawable.ic_sub_alert), null);
    }

    /**
     * The auto-renew product becomes the banner's next product, and the expiry is reformatted from
     * the service's timestamp pattern to day, short month and year.
     */
    public void showChangePriceView(FragmentActivity activity, SiteBillingDetails siteBillingDetails) {
        NextSubsBanner.BannerParam bannerParam = new NextSubsBanner.BannerParam().setProductId(siteBillingDetails.getBasicAccess().getProductId())
                .setNextProductId(siteBillingDetails.getBasicAccess().getAutoRenewProductId())
                .setExpiryDate(CommonUtils.getInstance().changeDateFormat(siteBillingDetails.getBasicAccess().getSubscriptionExpireDate(), "yyyy-MM-dd'T'HH:mm:ss", "dd MMM yyyy"));
        NextSubsBanner nextSubsBanner = new NextSubsBanner();
        nextSubsBanner.setBannerParam(bannerParam);
        // Placed in next_container rather than the host's main container, and not recorded in
        // mFragment.
        replaceFragmentById(activity, nextSubsBanner, R.id.next_container);

    }

    /**
     * Same transaction as replaceFragment, but with a caller-chosen container and no mFragment
     * update.
     */
    public void replaceFragmentById(FragmentActivity activity, Fragment fragment, int container) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }


    public void doThisLatter(FragmentActivity activity) {
        doThisLatter(activity,null);
    }

    /**
     * Common exit: starts MainScreen and finishes the current activity. The second argument is not
     * read, so callers pass a fragment, the navigator or null.
     */
    public void doThisLatter(FragmentActivity activity,Object object){
        Intent i = new Intent(activity, MainScreen.class);
        activity.startActivity(i);
        activity.finish();
    }

    /* Called when an alarm starts; closes the subscription screen currently shown */
    public void onAlarmStarted() {

        try {
            // Nothing to do unless the last recorded screen is still attached.
            if (mFragment == null || !mFragment.isAdded())
                return;

            // Subscription popups and existing-user screens leave through doThisLatter with their
            // own activity. The not-optimal dialog is only removed from the stack. Any other
            // fragment stays visible but is still forgotten below.
            if (mFragment instanceof SubscriptionNonGMPopupFragment) {
                SubscriptionNonGMPopupFragment subscriptionNonGMPopupFragment = (SubscriptionNonGMPopupFragment) mFragment;
                doThisLatter(subscriptionNonGMPopupFragment.getActivity());
            } else if (mFragment instanceof SubscriptionGMPopupFragment) {
                SubscriptionGMPopupFragment subscriptionGMPopupFragment = (SubscriptionGMPopupFragment) mFragment;
                doThisLatter(subscriptionGMPopupFragment.getActivity());
            } else if (mFragment instanceof ExistingUserFragmentThree) {
                ExistingUserFragmentThree existingUserFragmentThree = (ExistingUserFragmentThree) mFragment;
                doThisLatter(existingUserFragmentThree.getActivity());
            } else if (mFragment instanceof ExistingUserFragmentTwo) {
                ExistingUserFragmentTwo existingUserFragmentTwo = (ExistingUserFragmentTwo) mFragment;
                doThisLatter(existingUserFragmentTwo.getActivity());
            } else if (mFragment instanceof ExistingUserFragmentOne) {
                ExistingUserFragmentOne existingUserFragmentOne = (ExistingUserFragmentOne) mFragment;
                doThisLatter(existingUserFragmentOne.getActivity());
            } else if (mFragment instanceof SubscriptionIsNotOptimalFragment) {
                FragmentUtils.removeFromStack(mFragment);
            }

            // Cleared so a later alarm does not act on the same screen again.
            mFragment = null;
        } catch (Exception e) {
            // Failures while closing are printed and swallowed, so the alarm handling that called
            // this continues.
            e.printStackTrace();
        }
    }


    /**
     * Stores the site as RiscoPay's worked site first, then opens the plan screen with
     * SUBSCRPTION_VIEW false.
     */
    public void navigateToBestSubscription(Site site, FragmentActivity activity) {
        RiscoPay.setWorkedSite(site);
        navigateToUserSubscription(activity);
    }

    /**
     * Same flow as navigateToBestSubscription(activity), but with SUBSCRPTION_VIEW false.
     */
    public void navigateToUserSubscription(FragmentActivity activity) {
        BestSubscriptionFragment bestSubscriptionFragment = new BestSubscriptionFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SUBSCRPTION_VIEW, false);
        bestSubscriptionFragment.setArguments(bundle);
        bestSubscriptionFragment.setSubClickListener(new BestSubListener() {
            @Override
            public void onClickOnDoItLetter(Fragment fragment) {
                doThisLatter(activity, fragment);
            }

            @Override
            public void selectBestSubs() {
                ChangeBestSubs changeBestSubs = new ChangeBestSubs();
                replaceFragment(activity, changeBestSubs);
            }
        });
        replaceFragment(activity, bestSubscriptionFragment);
    }

    public void navigateToUserSubscription(Subscription subscription, FragmentActivity activity) {
        BestSubscriptionFragment bestSubscriptionFragment = new BestSubscriptionFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(SUBSCRPTION_VIEW, false);
        bestSubscriptionFragment.setArguments(bundle);
        // The preselected plan is set through a static method on the fragment class, not on this
        // instance.
        BestSubscriptionFragment.setSelectedForBuy(subscription);
        bestSubscriptionFragment.setSubClickListener(new BestSubListener() {
            @Override
            public void onClickOnDoItLetter(Fragment fragment) {
                doThisLatter(activity, fragment);
            }

            @Override
            public void selectBestSubs() {
                ChangeBestSubs changeBestSubs = new ChangeBestSubs();
                replaceFragment(activity, changeBestSubs);
            }
        });
        replaceFragment(activity, bestSubscriptionFragment);
    }


    /**
     * Cancelling leads to the same best-subscription screen, with SUBSCRPTION_VIEW true.
     */
    public void navigateCancelSubscription(FragmentActivity activity) {
        navigateToBestSubscription(activity);
    }

    public void navigateSitesFragment(FragmentActivity activity) {
        // Goes through SitesFragment.replace rather than replaceFragment, so mFragment is not
        // updated.
        SitesFragment.replace(activity, new SitesFragment());
    }
}
