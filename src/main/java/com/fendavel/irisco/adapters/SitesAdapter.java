/*
 * Binds a list of sites to list rows that show each site's name and icon, plus a subscription
 * notice when billing flags the site. Tapping a row's edit icon first checks connectivity. It then
 * either opens `SiteAddressFragment` at once (for listed billing states, or for the user's own
 * stored site), asks for a PIN through `DialogPinCode`, or logs in without one. `loginSite` calls
 * `siteLoginForEdit` inside `ICAPI.execute`, updates the per-site PIN attempt count in
 * `DialogSiteLocked`, stores the login on the `Site`, and swaps the fragment in
 * `mLayoutContainerId` on the UI thread. The adapter and activity are reached through weak
 * references, so each delayed callback stops early once either is gone.
 */
package com.fendavel.irisco.adapters;

import static com.fendavel.irisco.subscriptionplan.pay.SubscriptionState.SubscriptionTierInsufficient;
import static com.fendavel.irisco.wuws.ICAPI.canReturnResponseToActivity;
import static com.fendavel.irisco.wuws.ICAPI.isError;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.fendavel.irisco.AppLaunchActivity;
import com.fendavel.irisco.MainScreen;
import com.fendavel.irisco.R;
import com.fendavel.irisco.dialogs.DialogManager;
import com.fendavel.irisco.dialogs.DialogPinCode;
import com.fendavel.irisco.dialogs.DialogSiteLocked;
import com.fendavel.irisco.fragments.SiteAddressFragment;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionState;
import com.fendavel.irisco.utils.CommonUtils;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.views.designcontrollers.DefaultDesignController;
import com.fendavel.irisco.views.designcontrollers.DesignController;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.model.Result;
import com.fendavel.irisco.wuws.response.BasicAccess;
import com.fendavel.irisco.wuws.response.SiteBillingDetails;
import com.fendavel.irisco.wuws.response.SiteLogin;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SitesAdapter extends BaseAdapter {

    /**
     * Never null: the constructor and `setSites` put an empty list in place of null. The caller's
     * list is stored by reference, so changes the caller makes to it show up here.
     */
    private ArrayList<Site> mArrayData;

    private LayoutInflater mLayoutInflater;

    /**
     * Held weakly; every click handler and background block reads it again and returns early once
     * it has been cleared.
     */
    private WeakReference<FragmentActivity> mWeakActivity;

    /**
     * Id of the container view whose fragment is replaced by `SiteAddressFragment` on each
     * navigation path.
     */
    private int mLayoutContainerId;

    private boolean mAllowEdit;

    /**
     * Picks the row styling in `getView`: a non-default controller dims flagged rows with alpha
     * and recolors the icons, while `DefaultDesignController` uses its grayed-out text color.
     */
    private DesignController mDesignController;

    private static final String TAG = "SitesAdapter";

    public SitesAdapter(FragmentActivity activity, ArrayList<Site> arrayData,
                        int layoutContainerId, boolean allowEdit) {

        mLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mWeakActivity = new WeakReference<>(activity);

        if (arrayData != null) {
            mArrayData = arrayData;
        } else {
            mArrayData = new ArrayList<>();
        }

        mLayoutContainerId = layoutContainerId;

        mAllowEdit = allowEdit;

        mDesignController = DesignController.getInstance(activity);
    }

    @Override
    public int getCount() {
        return mArrayData.size();
    }

    @Override
    public Object getItem(int position) {
        return mArrayData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the list contents change.
        return position;
    }

    /**
     * Caches the row's child views and is stored as the row's tag, so recycled rows skip the
     * `findViewById` lookups.
     */
    private class ViewHolder {
        TextView textView;

        TextView textViewSubsState;

        ImageView imageViewSiteIcon;

        ImageView imageViewEdit;

        ImageView imageViewDivider;

        public ViewHolder(View view) {
            textView = (TextView) view.findViewById(R.id.textViewLabelSitesListItem);

            textViewSubsState = (TextView) view.findViewById(R.id.subscribe_state);

            imageViewSiteIcon = (ImageView) view.findViewById(R.id.imageViewIconSitesListItem);

            imageViewEdit = (ImageView) view.findViewById(R.id.imageViewDiscloseSitesListItem);

            imageViewDivider = (ImageView) view.findViewById(R.id.imageViewDividerSitesListItem);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            // Inflated with `attachToRoot` false because the `ListView` adds the row itself; the
            // holder tag set below is what the recycled branch reads back.
            convertView = mLayoutInflater.inflate(R.layout.sites_listitem, parent, false);

            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Site site = mArrayData.get(position);

        viewHolder.textView.setText(site.getName());

        int siteId = site.getId();

        int iconResource = CommonUtils.getInstance().getSiteIcon(siteId).getIconResource();

        viewHolder.imageViewSiteIcon.setImageResource(iconResource);

        // Clearing first means a recycled row starts from the same state before the icon is tinted
        // white with `SRC_IN`.
        viewHolder.imageViewSiteIcon.clearColorFilter();

        viewHolder.imageViewSiteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);

        // Stays 0 when the site has no billing details; it is only ever compared with
        // `SubscriptionState` keys below.
        int subscriptionState = 0;

        // check the state of the subscription for sites:
        final SiteBillingDetails siteBillingDetails = site.getSiteBillingDetails();
        if (siteBillingDetails != null) {
            subscriptionState = siteBillingDetails.getBasicAccess().getSiteSubscriptionState();
        } else {
            LogDebug.i(TAG, "Billing Detail is empty");
        }
        // The notice shows for an insufficient tier, or for an expired subscription only when the
        // user is grand master. For example, an Expired site whose user is not grand master keeps
        // the notice hidden.
        if (subscriptionState == SubscriptionTierInsufficient.getKey()
                || (subscriptionState == SubscriptionState.Expired.getKey() && site.isUserGrandMaster())) {
            viewHolder.textViewSubsState.setVisibility(View.VISIBLE);
        } else {
            if (mAllowEdit) {
                viewHolder.textViewSubsState.setVisibility(View.GONE);
            } else {
                viewHolder.textViewSubsState.setVisibility(View.GONE);
            }
        }

        // The click handlers run long after `getView` returns, so they reach the adapter through
        // this weak reference and capture the holder for this row.
        WeakReference<SitesAdapter> weakAdapter = new WeakReference<>(this);

        final SitesAdapter adapter = this;
        final ViewHolder itemHolder = viewHolder;

        viewHolder.imageViewEdit.setOnClickListener(v -> {
            final SitesAdapter sitesAdapter = weakAdapter.get();

            if (sitesAdapter == null) {
                return;
            }

            FragmentActivity activity = sitesAdapter.mWeakActivity.get();

            if (activity == null) {
                return;
            }

            // Only these two activity types are checked for connectivity; any other activity goes
            // straight on.
            if (activity instanceof MainScreen) {
                if (!((MainScreen) activity).isConnected()) {
                    DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.no_network_error), activity.getString(R.string.no_network));
                    return;
                }
            }

            if (activity instanceof AppLaunchActivity) {
                if (!((AppLaunchActivity) activity).isConnected()) {
                    DialogManager.getInstance().showErrorDialog(activity, activity.getString(R.string.no_network_error), activity.getString(R.string.no_network));

                    return;
                }
            }

            // Blocks repeat taps while a path is chosen; the branches below re-enable it when they
            // navigate or start a login, and the PIN path re-enables it when the dialog answers.
            itemHolder.imageViewEdit.setEnabled(false);

            // The PIN branch dismisses this loader before showing its dialog, and `loginSite`
            // shows its own loader.
            DialogManager.getInstance().showAnimatedLoaderDialog(activity);

            final RGUser rgUser = RGUser.getInstance();
            // The stored site id is looked up by user name and compared as a string with this
            // site's id.
            String userSiteId = rgUser.getICAPISiteId(rgUser.getUserName());

            if (siteBillingDetails != null) {
                final BasicAccess basicAccess = siteBillingDetails.getBasicAccess();
                // Any of these four billing states opens the address screen directly, with no PIN
                // prompt and no `loginSite` call.
                if (basicAccess.getSiteSubscriptionState() == SubscriptionState.OwnerHasToPay.getKey()
                        || basicAccess.getSiteSubscriptionState() == SubscriptionState.Expired.getKey()
                        || basicAccess.getSiteSubscriptionState() == SubscriptionState.Canceled.getKey()
                        || basicAccess.getSiteSubscriptionState() == SubscriptionTierInsufficient.getKey()) {
                    SiteAddressFragment siteAddressFragment = new SiteAddressFragment(site);

                    FragmentManager fragmentManager = activity.getSupportFragmentManager();

                    itemHolder.imageViewEdit.setEnabled(true);
                    // Added to the back stack so Back returns to the site list.
                    fragmentManager.beginTransaction().replace(sitesAdapter.mLayoutContainerId, siteAddressFragment).addToBackStack(null).commit();
                    return;
                }
            }

            // The user's own site also opens directly without logging in. For example, a site with
            // id 42 matches a stored id of "42".
            if (userSiteId != null && String.valueOf(site.getId()).equals(userSiteId)) {
                SiteAddressFragment siteAddressFragment = new SiteAddressFragment(site);

                FragmentManager fragmentManager = activity.getSupportFragmentManager();

                itemHolder.imageViewEdit.setEnabled(true);
                fragmentManager.beginTransaction().replace(sitesAdapter.mLayoutContainerId, siteAddressFragment).addToBackStack(null).commit();
            } else {
                if (site.isRequirePin()) {
                    DialogManager.getInstance().dismissDialog();

                    final DialogPinCode dialogPinCode = DialogPinCode.newINSTANCE(String.valueOf(site.getId()));

                    // The callback re-enables the edit icon before anything else, so the icon
                    // works again whichever button was pressed.
                    dialogPinCode.setDialogFragmentCallback((dialogFragment, id) -> {
                        itemHolder.imageViewEdit.setEnabled(true);

                        SitesAdapter sa = weakAdapter.get();

                        if (sa == null) {
                            return;
                        }

                        FragmentActivity a = sa.mWeakActivity.get();

                        if (a == null) {
                            return;
                        }

                        // 0: confirm, 1: cancel
                        if (id == 0) {
                            String pinCode = ((DialogPinCode) dialogFragment).getPinCode();

                            dialogFragment.dismiss();

                            // An empty PIN counts as a failed attempt for this site without
                            // contacting the server.
                            if (pinCode.length() == 0) {
                                DialogManager.getInstance().showErrorDialog(a, a.getString(R.string.wrong_pin), a.getString(R.string.error));

                                DialogSiteLocked.addPinCodeAttempt(a, site.getId());

                                return;
                            }

                            // When `canReturnResponseToActivity` reports false, the confirmed PIN
                            // is dropped and no login starts.
                            if (!canReturnResponseToActivity()) {
                                return;
                            }

                            sa.loginSite(site, pinCode);

                        } else if (1 == id) {
                            dialogFragment.dismiss();
                        }
                    });

                    // The same check gates showing the dialog at all.
                    if (!canReturnResponseToActivity()) {
                        return;
                    }

                    dialogPinCode.show(activity.getSupportFragmentManager(), null);
                } else {
                    itemHolder.imageViewEdit.setEnabled(true);

                    // A site without a PIN logs in with a null PIN.
                    adapter.loginSite(site, null);
                }
            }
        });

        viewHolder.textViewSubsState.setOnClickListener(view -> {
            // Passes whatever the weak activity reference holds at tap time.
            RiscoPayNavigation.getNavigation().navigateToBestSubscription(site, adapter.mWeakActivity.get());
        });

        // The `instanceof` test is false for a null controller as well, so the `else if` branch
        // below only runs for a `DefaultDesignController`.
        if (!(mDesignController instanceof DefaultDesignController)) {
            if (subscriptionState == SubscriptionTierInsufficient.getKey()
                    || (subscriptionState == SubscriptionState.Expired.getKey() && site.isUserGrandMaster())) {
                // Dims the name under the same condition that shows the subscription notice.
                viewHolder.textView.setAlpha(0.5f);
            } else {
                viewHolder.textView.setAlpha(1f);
                mDesignController.setGeneralTextColor(viewHolder.textView);
            }

            // Removes the white filter applied earlier, so the colors set through
            // `DesignController.setColor` are what is drawn.
            viewHolder.imageViewSiteIcon.clearColorFilter();

            DesignController
                    .setColor(viewHolder.imageViewSiteIcon.getDrawable(), "iconColor", Color.WHITE);
            DesignController
                    .setColor(viewHolder.imageViewEdit.getDrawable(), "iconColor", Color.WHITE);

            DesignController
                    .setColor(viewHolder.imageViewDivider.getBackground(), "tableSeperatorColor", Color.WHITE);
        } else if (mDesignController != null) {
            if (subscriptionState == SubscriptionTierInsufficient.getKey()
                    || (subscriptionState == SubscriptionState.Expired.getKey() && site.isUserGrandMaster())) {
                // The default controller marks flagged rows with a gray text color instead of
                // alpha.
                viewHolder.textView.setTextColor(mDesignController.getGrayedOutTextColor());
            } else {
                mDesignController.setGeneralTextColor(viewHolder.textView);
            }
        }

        return convertView;
    }

    /**
     * Logs in to the site for editing, with `pinCode` null when no PIN is needed, and on success
     * opens the address fragment with the login result. Every early exit dismisses the loader so
     * it is not left on screen.
     */
    private void loginSite(Site site, String pinCode) {
        DialogManager.getInstance().showAnimatedLoaderDialog(mWeakActivity.get());

        WeakReference<SitesAdapter> weakSitesAdapter = new WeakReference<>(this);

        ICAPI.execute(() -> {
            SitesAdapter sitesAdapter = weakSitesAdapter.get();

            if (sitesAdapter == null) {
                DialogManager.getInstance().dismissDialogLoading();

                return;
            }

            FragmentActivity activity = sitesAdapter.mWeakActivity.get();

            if (activity == null) {
                DialogManager.getInstance().dismissDialogLoading();

                return;
            }

            ICAPI icapi = new ICAPI();

            RGUser rgUser = RGUser.getInstance();
            RGSystem rgSystem = RGSystem.getInstance();

            // Sends the base URL, the current user's token type and token, the site id as text,
            // the PIN (possibly null), the language code and 0.
            SiteLogin siteLogin = icapi.siteLoginForEdit(rgSystem.getElasURL(),
                    rgUser.getAuthorizationTokenType(rgUser.getUserName()),
                    rgUser.getAuthorizationToken(rgUser.getUserName()),
                    String.valueOf(site.getId()), pinCode, rgUser.getLanguageCode(),
                    0);

            // A response that `isError` rejects is turned into null, so it takes the same failure
            // path as a `Result.Error`.
            if (isError(activity, siteLogin.getResponseState(), siteLogin.getErrorText(),
                    false, null)) {
                siteLogin = null;
            }

            // a result of -1 is a failed login
            if (siteLogin == null || siteLogin.getResult() == Result.Error) {
                DialogManager.getInstance().dismissDialogLoading();
                // A failure is counted as a PIN attempt even when no PIN was sent.
                DialogSiteLocked.addPinCodeAttempt(activity, site.getId());

                return;
            }

            // A successful login resets this site's attempt count.
            DialogSiteLocked.clearPinCodeAttempts(activity, site.getId());

            if (!canReturnResponseToActivity()) {
                DialogManager.getInstance().dismissDialogLoading();

                return;
            }

            final SiteLogin lambdaSiteLogin = siteLogin;
            // The login data goes onto the shared `Site` object before the UI switch.
            site.setLoginData(siteLogin);
            // The weak references are read again on the UI thread because they can be cleared
            // while the request runs.
            activity.runOnUiThread(() -> {
                SitesAdapter sa = weakSitesAdapter.get();

                if (sa == null) {
                    DialogManager.getInstance().dismissDialogLoading();
                    return;
                }

                FragmentActivity a = sa.mWeakActivity.get();

                if (a == null) {
                    DialogManager.getInstance().dismissDialogLoading();
                    return;
                }

                SiteAddressFragment siteAddressFragment = new SiteAddressFragment(site);

                // The fragment receives the same PIN used for the login, which may be null, along
                // with the login result.
                siteAddressFragment.setPinCode(pinCode);
                siteAddressFragment.setSiteLogin(lambdaSiteLogin);

                FragmentManager fragmentManager = a.getSupportFragmentManager();

                // Checked again right before the fragment commit.
                if (!canReturnResponseToActivity()) {
                    return;
                }

                fragmentManager.
                        beginTransaction().replace(sa.mLayoutContainerId, siteAddressFragment).addToBackStack(null).commit();
            });
        });
    }

    /**
     * Replaces the list reference, with null becoming an empty list; the rows only redraw after
     * the caller calls `notifyDataSetChanged`.
     */
    public void setSites(ArrayList<Site> sites) {
        if (sites == null) {
            mArrayData = new ArrayList<>();
        } else {
            mArrayData = sites;
        }
    }
}
