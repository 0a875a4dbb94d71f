/*
 * Wraps the Play Billing client for site-based subscription purchases and keeps the selected
 * site's billing state in static fields. getInstance creates one instance that owns a
 * BillingClient. The client's purchase-update callback logs each result and passes it to every
 * listener registered through getInstance or attach; logout ends the connection and drops the
 * instance. Most instance methods and several static ones read the static workedSite, so
 * setWorkedSite must run before purchase, purchaseFlow, getProductId and similar calls. Package
 * sizing counts the user's billable sites, maps that count to a product id for the running app
 * package, and ranks the current, optimal and selected products by paid site count. Server calls
 * run through ICAPI.execute, and billing results reach callers on the main thread through
 * mainHandler.
 */
package com.fendavel.irisco.subscriptionplan.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ImageViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.fendavel.irisco.R;
import com.fendavel.irisco.RiscoApplication;
import com.fendavel.irisco.model.Subscription;
import com.fendavel.irisco.subscriptionplan.pay.RiscoPayNavigation;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionPlatform;
import com.fendavel.irisco.subscriptionplan.pay.SubscriptionState;
import com.fendavel.irisco.utils.LogDebug;
import com.fendavel.irisco.wuws.ICAPI;
import com.fendavel.irisco.wuws.model.Site;
import com.fendavel.irisco.wuws.model.UserInfo;
import com.fendavel.irisco.wuws.response.BasicAccess;
import com.fendavel.irisco.wuws.response.ResponseJson;
import com.fendavel.irisco.wuws.response.SiteBillingDetails;
import com.fendavel.irisco.wuws.response.SiteLogin;
import com.fendavel.iriscomodulelib.RGUser;
import com.fendavel.iriscomodulelib.module.RGSystem;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RiscoPay  {

	/**
	 * Log tag used only by confirmSubscription, so its messages can be filtered apart from those
	 * written under TAG.
	 */
	private static final String CONFIRM_SUBSCRIPTION_TAG = "CONFIRM_SUBSCRIPTION_TAG";
	/**
	 * Becomes true once connect has finished its first setup pass, which logs purchases and waits
	 * for the history query; later setups go straight to the caller's listener. This class only
	 * ever sets it to true.
	 */
	AtomicBoolean isFirstSetupFinish = new AtomicBoolean(false);

	/**
	 * Only logs the response code of a purchase update; codes not listed here log nothing. The
	 * listener built in getInstance calls it before notifying the registered listeners.
	 */
	private void printBillingResultOnUpdate(BillingResult billingResult) {
		switch ( billingResult.getResponseCode()) {
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				LogDebug.i(TAG, "purchaseFlow: ITEM ALREADY OWNED");
				break;
			case BillingClient.BillingResponseCode.ERROR:
				LogDebug.i(TAG, "purchaseFlow: ERROR");
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				LogDebug.i(TAG, "purchaseFlow: USER CANCELED");
				break;
			case BillingClient.BillingResponseCode.OK:
				LogDebug.i(TAG, "purchaseFlow: PRODUCT IS  PURCHASED");
				break;

			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
				LogDebug.i(TAG, "purchaseFlow: Service timeout");
				break;
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				LogDebug.i(TAG, "purchaseFlow: feature not supported");
				break;
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				LogDebug.i(TAG, "purchaseFlow: service disconnected");
				break;
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				LogDebug.i(TAG, "purchaseFlow: service SERVICE_UNAVAILABLE");
				break;
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				LogDebug.i(TAG, "purchaseFlow: BILLING IS UNAVAILABLE");
				break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				LogDebug.i(TAG, "purchaseFlow: developer error");
				break;
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				LogDebug.i(TAG, "purchaseFlow: item not owned");
				break;
		}
	}

	/**
	 * Sku of the most recently launched billing flow, readable through getPurchasingSku once the
	 * update arrives; this class never clears it after the flow ends.
	 */
	private String purchasingSku = null;

	public String getPurchasingSku() {
		return purchasingSku;
	}

	/**
	 * Records the sku and the popup flag before launching, so both are set whatever the launch
	 * returns. The returned result covers only the launch itself; the purchase outcome arrives
	 * later through the PurchasesUpdatedListener given to the client.
	 */
	private BillingResult launchBillingFlow(Activity activity, BillingFlowParams flowParams) {
		purchasingSku = flowParams.getSku();
		isSystemPopupShown.set(true);
		BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
		switch (billingResult.getResponseCode()) {
			case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
				LogDebug.i(TAG, "purchaseFlow: ITEM ALREADY OWNED");
				break;
			case BillingClient.BillingResponseCode.ERROR:
				LogDebug.i(TAG, "purchaseFlow: ERROR");
				break;
			case BillingClient.BillingResponseCode.USER_CANCELED:
				LogDebug.i(TAG, "purchaseFlow: USER CANCELED");
				break;
			case BillingClient.BillingResponseCode.OK:
				LogDebug.i(TAG, "purchaseFlow: PRODUCT IS  PURCHASED");
				break;

			case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
				LogDebug.i(TAG, "purchaseFlow: Service timeout");
				break;
			case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
				LogDebug.i(TAG, "purchaseFlow: feature not supported");
				break;
			case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
				LogDebug.i(TAG, "purchaseFlow: service disconnected");
				break;
			case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
				LogDebug.i(TAG, "purchaseFlow: service SERVICE_UNAVAILABLE");
				break;
			case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
				LogDebug.i(TAG, "purchaseFlow: BILLING IS UNAVAILABLE");
				break;
			case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
				LogDebug.i(TAG, "purchaseFlow: developer error");
				break;
			case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
				LogDebug.i(TAG, "purchaseFlow: item not owned");
				break;
		}
		return billingResult;
	}

	/**
	 * Built in the constructor only when a listener is passed; both getInstance overloads pass
	 * one. logout sets it to null.
	 */
	BillingClient billingClient;
	private RGSystem system;
	private String productId;
	private Activity activity;
	public static String TAG = "RiscoPay";
	/**
	 * Set to true by launchBillingFlow; no code in this class sets it back to false.
	 */
	private AtomicBoolean isSystemPopupShown = new AtomicBoolean(false);
	public AtomicBoolean inProcess = new AtomicBoolean(false);

	/**
	 * Static state that outlives any instance; clear() resets it to null.
	 */
	private static SiteLogin sSiteLogin;
	private static ArrayList<Site> reginSites;
	private static Subscription subscription;
	/**
	 * Receivers of every purchase update, in registration order; the add paths check contains
	 * first, so the same listener is not registered twice.
	 */
	private ArrayList<PurchasesUpdatedListener> listeners = new ArrayList<>();

	public static SiteLogin getSiteLogin() {
		return sSiteLogin;
	}

	public static void setSiteLogin(SiteLogin sSiteLogin) {
		RiscoPay.sSiteLogin = sSiteLogin;
	}

	/**
	 * Strips the prefix, splits the rest on underscores and parses the second part. Example:
	 * "riscobasicpackage_4_6_fc" becomes "4_6_fc", then ["4","6","fc"], and the method returns 6.
	 * An id with no second part, such as "riscobasicpackage_nolimit", leaves a one-element array,
	 * and index 1 throws.
	 */
	public static int getSiteNumber(String productId) {
		String replace = productId.replaceAll("riscobasicpackage_", "");
		String[] counts = replace.split("_");
		return Integer.parseInt(counts[1]);
	}

	public static void setResignSites(ArrayList<Site> reginSites) {
		RiscoPay.reginSites = reginSites;
	}

	public static void setSelectedItem(Subscription subscription) {
		RiscoPay.subscription = subscription;
	}

	public static Subscription getSubscription() {
		return subscription;
	}

	/**
	 * Results of queryPurchaseHistoryAsync. Both arguments are null when the billing service
	 * disconnects instead of finishing setup.
	 */
	public interface OnPurchaceHistory {
		void onFetch(@Nullable List<PurchaseHistoryRecord> history, @Nullable List<Purchase> purchases);
	}

	/**
	 * Single shared instance, created lazily by getInstance and set to null by logout or setNull.
	 */
	private static RiscoPay riscoPay;
	/**
	 * Site whose billing details drive the purchase, product and state checks below.
	 */
	private static Site workedSite;
	/**
	 * Delivers billing and server results on the main thread.
	 */
	Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * The first call builds the instance with a listener that logs each update and then forwards
	 * it to all registered listeners. The lambda reads the static riscoPay when an update arrives,
	 * not the instance it was built with. Later calls ignore the activity and only register the
	 * listener if it is not already present.
	 */
	public static synchronized RiscoPay getInstance(@NonNull Activity activity, PurchasesUpdatedListener listener) {
		if (riscoPay == null) {
			riscoPay = new RiscoPay(activity, (billingResult, list) -> {
				riscoPay.printBillingResultOnUpdate(billingResult);
				if(!riscoPay.listeners.isEmpty()){
					for (PurchasesUpdatedListener purchasesUpdatedListener : riscoPay.listeners) {
						purchasesUpdatedListener.onPurchasesUpdated(billingResult, list);
					}
				}
			});
		}
		// contains uses equals, so re-registering the same listener object is a no-op.
		if(!riscoPay.listeners.contains(listener)){
			riscoPay.listeners.add(listener);
		}
		return riscoPay;
	}

	/**
	 * Same lazy creation as the overload above, but registers no listener; updates reach only
	 * listeners added earlier or through attach.
	 */
	public static synchronized RiscoPay getInstance(Activity activity) {
		if (riscoPay == null) {
			riscoPay = new RiscoPay(activity, (billingResult, list) -> {
				riscoPay.printBillingResultOnUpdate(billingResult);
				if(!riscoPay.listeners.isEmpty()){
					for (PurchasesUpdatedListener purchasesUpdatedListener : riscoPay.listeners) {
						purchasesUpdatedListener.onPurchasesUpdated(billingResult, list);
					}
				}
			});
		}
		return riscoPay;
	}

	/**
	 * Also copies the site's product id into a live instance. If the site or its billing details
	 * are null, the instance keeps its previous productId.
	 */
	public static void setWorkedSite(Site site) {
		workedSite = site;
		if (workedSite != null && riscoPay != null && workedSite.getSiteBillingDetails() != null) {
			riscoPay.productId = workedSite.getSiteBillingDetails().getBasicAccess().getProductId();
		}
	}

	public static Site getWorkedSite() {
		return workedSite;
	}

	/**
	 * Pending purchases are enabled on the client. If a worked site is already set, its billing
	 * details and basic access must not be null, because they are dereferenced here without
	 * checks.
	 */
	private RiscoPay(Activity activity, PurchasesUpdatedListener listener) {
		this.activity = activity;
		if (listener != null) {
			billingClient = BillingClient.newBuilder(activity)
							.setListener(listener)
							.enablePendingPurchases().build();
		}
		system = RGSystem.getInstance();
		if (workedSite != null) {
			SiteBillingDetails siteBillingDetails = workedSite.getSiteBillingDetails();
			BasicAccess basicAccess = siteBillingDetails.getBasicAccess();
			productId = basicAccess.getProductId();
		}
	}

	/**
	 * Does nothing when no instance exists, so it is safe to call after logout.
	 */
	public static void detach(PurchasesUpdatedListener listener) {
		try {
			if (riscoPay != null) {
				if (riscoPay.listeners.contains(listener)) {
					riscoPay.listeners.remove(listener);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only registers on an existing instance; before getInstance has run, the listener is silently
	 * dropped.
	 */
	public static void attach(PurchasesUpdatedListener listener) {
		try {
			if (riscoPay != null) {
				if (!riscoPay.listeners.contains(listener)) {
					riscoPay.listeners.add(listener);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Empties the listener list and the static login, resign and subscription data, but keeps the
	 * instance and its billing client; workedSite and siteForLogin are left as they are.
	 */
	public static void clear() {
		try {
			if (riscoPay != null) {
				riscoPay.listeners.clear();
			}
			sSiteLogin = null;
			sSiteLogin = null;
			reginSites = null;
			subscription = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets shared state and the do-not-show flag, then ends the connection and drops the
	 * instance on the main thread. Off the main thread the teardown is posted, so riscoPay stays
	 * non-null until the handler runs it.
	 */
	public static void logout() {
		try {
			clear();
			cleareDoNotShowAgain();
			if (riscoPay != null) {
				// Compares thread ids to decide whether the current thread is the main looper's
				// thread.
				if(Thread.currentThread().getId() != riscoPay.mainHandler.getLooper().getThread().getId()) {
					riscoPay.mainHandler.post(() -> {
						try {
							if(riscoPay.billingClient != null) {
								riscoPay.billingClient.endConnection();
							}
							riscoPay.billingClient = null;
							riscoPay = null;
						} catch (Exception e) {
							e.printStackTrace();
						}
					});
				}else {
					if(riscoPay.billingClient != null) {
						riscoPay.billingClient.endConnection();
					}
					riscoPay.billingClient = null;
					riscoPay = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Drops the instance without ending the billing connection; the next getInstance builds a new
	 * client.
	 */
	public static void setNull() {
		riscoPay = null;
		LogDebug.i(TAG, "setNull: ");
	}


	/**
	 * Opens a connection on each call. Once setup finishes, whatever its response code, it queries
	 * subscription history and then reads the cached purchases synchronously inside that callback.
	 * Both lists are posted to the main thread together.
	 */
	public void queryPurchaseHistoryAsync(OnPurchaceHistory history) {
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult1, list) -> {
					Purchase.PurchasesResult purchasesResult;
					// queryPurchases answers from the client's local cache without a network round
					// trip, so it can be called inside the history callback.
					if ((purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)) != null) {
						mainHandler.post(() -> {
							history.onFetch(list, purchasesResult.getPurchasesList());
						});
					}
				});
			}

			@Override
			public void onBillingServiceDisconnected() {
				billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult1, list) -> {
					Purchase.PurchasesResult purchasesResult;
					if ((purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)) != null) {
						mainHandler.post(() -> {
							// After a disconnect the caller always gets null for both lists, even
							// though the queries above still run.
							history.onFetch(null, null);
						});
					}
				});
			}
		});
	}

	/**
	 * Independent of the singleton: builds a fresh client per call. After setup it acknowledges
	 * the first cached subscription purchase if it is not yet acknowledged. A disconnect is
	 * ignored, and the acknowledge result is only logged.
	 */
	public static void confirmSubscription(Context context) {
		LogDebug.i(CONFIRM_SUBSCRIPTION_TAG, "Start check panding subscription");
		BillingClient client = BillingClient.newBuilder(context)
				.enablePendingPurchases()
				.setListener((billingResult, list) -> LogDebug.i(CONFIRM_SUBSCRIPTION_TAG, "onPurchasesUpdated")).build();
		client.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				Purchase.PurchasesResult purchaseHistoryResult = client.queryPurchases(BillingClient.SkuType.SUBS);
				List<Purchase> myPurchases = purchaseHistoryResult.getPurchasesList();
				LogDebug.i(CONFIRM_SUBSCRIPTION_TAG, "myPurchases = " + myPurchases);
				if (myPurchases != null && !myPurchases.isEmpty()) {
					// Only the first purchase in the cached list is examined; any others are left
					// as they are.
					Purchase purchase = myPurchases.get(0);
					LogDebug.i(CONFIRM_SUBSCRIPTION_TAG, "purchaseAcknowledgement:  isAcknowledged " + purchase.isAcknowledged());
					if (!purchase.isAcknowledged()) {
						if (purchase.getPurchaseToken() != null) {
							AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
									.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
							client.acknowledgePurchase(acknowledgePurchaseParams,
									billingResult1 -> {
										LogDebug.i(CONFIRM_SUBSCRIPTION_TAG, "acknowledgePurchaseParams:  PURCHASE TOKEN " + purchase.getPurchaseToken() + ", end <=");
									});
						}
					}
				}
			}

			@Override
			public void onBillingServiceDisconnected() {

			}
		});
	}

	/**
	 * On the first setup, whatever its code, it logs the cached purchases, queries history, and
	 * only when that query returns calls the caller's onBillingSetupFinished and sets
	 * isFirstSetupFinish. On later setups the caller is notified immediately.
	 */
	public void connect(BillingClientStateListener listener) {
		billingClient.startConnection(new BillingClientStateListener() {
			@Override
			public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
				if (!isFirstSetupFinish.get()) {
					Purchase.PurchasesResult purchasesResult;
					if ((purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS)) != null) {
						List<Purchase> purchases = purchasesResult.getPurchasesList();
						if (purchases != null) {
							for (Purchase purchase : purchases) {
								// This first loop labels only UNSPECIFIED_STATE; other states log
								// an empty label.
								String state = "";
								if (purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) {
									state = "UNSPECIFIED_STATE";
								}
								LogDebug.i(TAG, "purchase [order ID = " + purchase.getOrderId() + ", state = " + state);
							}
						}
					}

					billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult1, list) -> {
						LogDebug.i(TAG, "Setup query purchase history async complete with " + billingResult1.getResponseCode());
						// The "no purchase" branch needs both an OK history code and an empty
						// cached list. Any other code, or a non-empty list, goes to the branch
						// that logs each cached purchase with its state.
						if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK && Objects.requireNonNull(purchasesResult.getPurchasesList()).isEmpty()) {
							LogDebug.i(TAG, "Setup connection is ok: but not find a purchase for the user");
						} else {
							LogDebug.i(TAG, "Setup connection is ok:find a purchase for the user");
							List<Purchase> purchases = purchasesResult.getPurchasesList();
							if (purchases != null) {
								for (Purchase purchase : purchases) {
									String state = "";
									switch (purchase.getPurchaseState()) {
										case Purchase.PurchaseState.UNSPECIFIED_STATE:
											state = "UNSPECIFIED_STATE";
											break;
										case Purchase.PurchaseState.PENDING:
											state = "PENDING";
											break;
										case Purchase.PurchaseState.PURCHASED:
											state = "PURCHASED";
											break;
									}
									LogDebug.i(TAG, "purchase [order ID = " + purchase.getOrderId() + ", state = " + state);

								}
							}
						}
						// The caller receives the original setup result, not the history query
						// result.
						listener.onBillingSetupFinished(billingResult);
						isFirstSetupFinish.set(true);

					});

				} else {
					listener.onBillingSetupFinished(billingResult);
				}
			}

			@Override
			public void onBillingServiceDisconnected() {
				isFirstSetupFinish.get();
				// Forwards the disconnect; isFirstSetupFinish keeps its value, so once it is true,
				// a reconnect skips the purchase logging.
				listener.onBillingServiceDisconnected();
			}
		});
	}

	/**
	 * Requests details for the given ids as subscriptions and posts the answer to the main thread.
	 * The client must already be connected, for example through connect.
	 */
	public void getProductDetail(List<String> subs, SkuDetailsResponseListener listener) {
		SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
		builder.setSkusList(subs).setType(BillingClient.SkuType.SUBS);
		billingClient.querySkuDetailsAsync(builder.build(),
				(billingResult, list) -> {
					mainHandler.post(() -> {
						listener.onSkuDetailsResponse(billingResult, list);
					});
				});
	}

	/**
	 * Stops silently when the platform check shows a conflict screen. The default params replace
	 * the current product, using the first cached purchase token. For an Expired, OnGrace or
	 * Canceled site, a new purchase without the old sku is launched instead. The launch response
	 * code is only logged.
	 */
	public void purchaseFlow(SkuDetails skuDetails, String accountId) {
		if (checkPlatformConflict(activity, workedSite.getSiteBillingDetails())) return;
		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(skuDetails)
				.setOldSku(getProductId(), getPurchaseKey())
				.setObfuscatedAccountId(accountId)
				.build();
		LogDebug.i("RiscoBilling", "Billing Detail : " + workedSite.getSiteBillingDetails());
		int siteSubscriptionState = workedSite.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();
		BillingFlowParams flowParams = billingFlowParams;
		if (SubscriptionState.Expired.getKey() == siteSubscriptionState
				|| siteSubscriptionState == SubscriptionState.OnGrace.getKey()
				|| siteSubscriptionState == SubscriptionState.Canceled.getKey()
		) {
			flowParams = BillingFlowParams.newBuilder()
					.setSkuDetails(skuDetails)
					.setObfuscatedAccountId(accountId)
					.build();
		}

		BillingResult billingResult = launchBillingFlow(activity, flowParams);
		int responseCode = billingResult.getResponseCode();
		Log.i(TAG, String.format("purchaseFlow: Response code %d", responseCode));
	}

	/**
	 * Same decision as the overload above, but the conflict check and the state come from the
	 * given billing details. The old sku and token are still taken from workedSite and the
	 * purchase cache.
	 */
	public void purchaseFlow(SkuDetails skuDetails, String accountId, SiteBillingDetails siteBillingDetails) {
		if (checkPlatformConflict(activity, siteBillingDetails)) return;
		BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
				.setSkuDetails(skuDetails)
				.setOldSku(getProductId(), getPurchaseKey())
				.setObfuscatedAccountId(accountId)
				.build();
		LogDebug.i("RiscoBilling", "Billing Detail : " + siteBillingDetails);
		int siteSubscriptionState = siteBillingDetails.getBasicAccess().getSiteSubscriptionState();
		BillingFlowParams flowParams = billingFlowParams;
		if (SubscriptionState.Expired.getKey() == siteSubscriptionState
				|| siteSubscriptionState == SubscriptionState.OnGrace.getKey()
				|| siteSubscriptionState == SubscriptionState.Canceled.getKey()
		) {
			flowParams = BillingFlowParams.newBuilder()
					.setSkuDetails(skuDetails)
					.setObfuscatedAccountId(accountId)
					.build();
		}

		BillingResult billingResult = launchBillingFlow(activity, flowParams);

		int responseCode = billingResult.getResponseCode();
		Log.i(TAG, String.format("purchaseFlow: Response code %d", responseCode));
	}

	/**
	 * Returns true and shows the conflict screen when the user already has a subscription whose
	 * platform is AppleProduction or AppleSandbox; otherwise it returns false and shows nothing.
	 * The activity must be a FragmentActivity for the cast to succeed.
	 */
	public boolean checkPlatformConflict(Activity activity, SiteBillingDetails siteBillingDetails) {
		if (siteBillingDetails.getBasicAccess().isUserHaveSubscription()) {
			int subscriptionPlatform = siteBillingDetails.getBasicAccess().getSubscriptionPlatform();
			if (subscriptionPlatform == SubscriptionPlatform.AppleProduction.getKey()) {
				RiscoPayNavigation.getNavigation().showPlatformConflict((FragmentActivity) activity);
				return true;
			} else if (subscriptionPlatform == SubscriptionPlatform.AppleSandbox.getKey()) {
				RiscoPayNavigation.getNavigation().showPlatformConflict((FragmentActivity) activity);
				return true;
			}
		}
		return false;

	}

	/**
	 * Shortcut that checks the worked site's billing details; workedSite must be set.
	 */
	public boolean checkPlatformConflict(Activity activity) {
		return checkPlatformConflict(activity, workedSite.getSiteBillingDetails());

	}

	/**
	 * The listener runs on the main thread 2000 ms after the acknowledge response arrives. The
	 * "end" log is written as soon as the request is sent, before any response.
	 */
	public void purchaseAcknowledgement(String purchaseToken, AcknowledgePurchaseResponseListener listener) {
		LogDebug.i(TAG, "purchaseAcknowledgement:  PURCHASE TOKEN " + purchaseToken + ", start =>");
		AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams
				.newBuilder().setPurchaseToken(purchaseToken).build();
		billingClient.acknowledgePurchase(acknowledgePurchaseParams,
				billingResult -> {
					mainHandler.postDelayed(() -> {
						listener.onAcknowledgePurchaseResponse(billingResult);
					}, 2000);
				});

		LogDebug.i(TAG, "purchaseAcknowledgement:  PURCHASE TOKEN " + purchaseToken + ", end <=");
	}

	/**
	 * A site in grace counts as not subscribed; otherwise any non-null subscription id counts as
	 * subscribed. Requires workedSite with billing details.
	 */
	public static boolean isSubscribed() {
		RGSystem system = RGSystem.getInstance();
		BasicAccess basicAccess = workedSite.getSiteBillingDetails().getBasicAccess();
		if (basicAccess.getSiteSubscriptionState() == SubscriptionState.OnGrace.getKey()) {
			return false;
		} else {
			return basicAccess.getSubscriptionId() != null;
		}
	}

	/**
	 * Product id of the worked site's current plan, or null when there is none.
	 */
	public static String getProductId() {
		RGSystem system = RGSystem.getInstance();
		BasicAccess basicAccess = workedSite.getSiteBillingDetails().getBasicAccess();
		return basicAccess.getProductId();
	}

	/**
	 * Subscription id from the worked site's basic access.
	 */
	public static String getSubscriptionId() {
		RGSystem system = RGSystem.getInstance();
		BasicAccess basicAccess = workedSite.getSiteBillingDetails().getBasicAccess();
		return basicAccess.getSubscriptionId();
	}

	/**
	 * Replaces the given sku with itself, using the first cached purchase token and deferred
	 * proration. With no cached purchase, it only logs an error carrying a throwable for the stack
	 * trace.
	 */
	public void resubscribe(SkuDetails details) {
		if (getPurchaseKey() != null) {
			BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
					.setOldSku(details.getSku(), getPurchaseKey())
					.setReplaceSkusProrationMode(BillingFlowParams.ProrationMode.DEFERRED)
					.setSkuDetails(details)
					.build();
			launchBillingFlow(activity, billingFlowParams);
		} else {
			Log.e(TAG, "resubscribe: ", new Throwable("Purchase token is empty"));
		}
	}

	/**
	 * Opens the store's subscription page for this sku and this app's package through a VIEW
	 * intent. The outcome returns to the fragment with request code RESUBSCRIPTION_STATE.
	 */
	public void resubscribeByIntent(SkuDetails details, Fragment fragment) {
		String packageName = activity.getPackageName();
		String phpStr = String.format("https://play.google.com/store/account/subscriptions?sku=%s&package=%s",
				details.getSku(), packageName);
		Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(phpStr));
		fragment.startActivityForResult(intent, RESUBSCRIPTION_STATE);
	}

	/**
	 * Preferences file is named after TAG. A null key removes the stored token, and any other
	 * value overwrites it. commit writes synchronously and its result is returned; any exception
	 * returns false.
	 */
	public boolean savePurchaseKey(String purchaseKey) {
		try {

			if (purchaseKey == null) {
				SharedPreferences sharedPreferences = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.remove(PURCHASE_TOKEN_KEY);
				return edit.commit();
			}

			if (purchaseKey != null) {
				SharedPreferences sharedPreferences = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = sharedPreferences.edit();
				edit.putString(PURCHASE_TOKEN_KEY, purchaseKey);
				return edit.commit();
			}
		} catch (Exception e) {
			Log.e(TAG, "ER: 2");
		}
		return false;
	}

	/**
	 * Writes false only under the bare DO_NOT_SHOW_NON_OPTIMAL key; the per-site keys written by
	 * declineDoNotShowAgain keep their values.
	 */
	public static void cleareDoNotShowAgain() {
		try {
			SharedPreferences sharedPreferences = RiscoApplication.getCurrentInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			edit.putBoolean(DO_NOT_SHOW_NON_OPTIMAL, false);
			edit.commit();
		} catch (Exception e) {
			Log.e(TAG, "ER: 2");
		}
	}

	public static void declineDoNotShowAgainForSubUser() {
		try {
			SharedPreferences sharedPreferences = RiscoApplication.getCurrentInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			// Key is scoped to the logged-in user name. Example: user "u1" gives
			// "DO_NOT_SHOW_AGAIN_SUB_USER+for_u1".
			edit.putBoolean(DO_NOT_SHOW_AGAIN_SUB_USER + "+for_" + RGUser.getInstance().getUserName(), true);
			edit.commit();
		} catch (Exception e) {
			Log.e(TAG, "ER: 2");
		}
	}

	/**
	 * False when the key was never written or when reading fails.
	 */
	public static boolean isDoNotShowAgainForSubUserPopupDeclined() {
		try {
			SharedPreferences sharedPreferences = RiscoApplication.getCurrentInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);
			return sharedPreferences.getBoolean(DO_NOT_SHOW_AGAIN_SUB_USER + "+for_" + RGUser.getInstance().getUserName(), false);
		} catch (Exception e) {
			Log.e(TAG, "ER: 2");
		}
		return false;
	}

	public static void declineDoNotShowAgain() {
		try {
			SharedPreferences sharedPreferences = RiscoApplication.getCurrentInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sharedPreferences.edit();
			// Key is scoped by site id. Example: site 17 gives "DO_NOT_SHOW_NON_OPTIMAL_site_17".
			// If workedSite is null, the exception is caught and nothing is stored.
			edit.putBoolean(DO_NOT_SHOW_NON_OPTIMAL + "_site_" + workedSite.getId(), true);
			edit.commit();
		} catch (Exception e) {
			Log.e(TAG, "ER: 2");
		}
	}

	/**
	 * Reads the per-site key written by declineDoNotShowAgain, so siteNum must be the site id, not
	 * a count, for the keys to match.
	 */
	public static boolean isNonOptimalPopupDeclined(int siteNum) {
		try {
			SharedPreferences sharedPreferences = RiscoApplication.getCurrentInstance().getSharedPreferences(TAG, Context.MODE_PRIVATE);
			return sharedPreferences.getBoolean(DO_NOT_SHOW_NON_OPTIMAL + "_site_" + siteNum, false);
		} catch (Exception e) {
			Log.e(TAG, "ER: 2");
		}
		return false;
	}

	/**
	 * Token of the first cached subscription purchase. Returns null when there is no client or no
	 * cached purchase. Callers use it as the old-purchase token when switching plans.
	 */
	public String getPurchaseKey() {
		if (billingClient != null) {
			Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
			if (purchasesResult != null) {
				List<Purchase> purchases = purchasesResult.getPurchasesList();
				if (!purchases.isEmpty()) {
					Purchase purchase = purchases.get(0);
					return purchase.getPurchaseToken();
				}
			}
		}
		return null;
	}

	/**
	 * Requires a non-null site, grand-master access, billing details and an end-user billing
	 * context. Then it is true unless the site state is NotRequired or OwnerHasToPay, or the
	 * context state is 1 or 2.
	 */
	public static boolean isBillingActive(Site site) {
		if (site != null && site.isUserGrandMaster() && site.getSiteBillingDetails() != null) {
			int siteSubscriptionState = site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();
			site.getSiteBillingDetails().getBasicAccess().getSubscriptionId();
			if (RGSystem.getInstance().getEndUserBillingContext() != null) {
				int state = RGSystem.getInstance().getEndUserBillingContext().getState();
				return siteSubscriptionState != SubscriptionState.NotRequired.getKey() &&
						siteSubscriptionState != SubscriptionState.OwnerHasToPay.getKey() &&
						site.isUserGrandMaster() &&
						state != 1 &&
						state != 2;
			} else {
				return false;
			}
		}
		return false;
	}


	/**
	 * Always holds exactly one element: the worked site's product id, which may be null.
	 */
	public List<String> getUserSubs() {
		List<String> strings = new ArrayList<>();
		strings.add(workedSite.getSiteBillingDetails().getBasicAccess().getProductId());
		return strings;
	}

	public List<String> getOptimalSubs() {
		List<String> userSubs = getUserSubs();
		return getOptimalSubs(userSubs);
	}

	/**
	 * The result depends only on getOptimalPayedCountSiteNum; both branches return the same call,
	 * whatever userSubs contains.
	 */
	public List<String> getOptimalSubs(List<String> userSubs) {

		String subs = null;
		if (userSubs.size() > 0) {
			subs = userSubs.get(0);
		}
		if (subs != null) {
			int payedSiteCount = getPayedSiteCount(subs);
			return getSubscriptionForSites(getOptimalPayedCountSiteNum());
		} else {
			return getSubscriptionForSites(getOptimalPayedCountSiteNum());
		}


	}

	/**
	 * Maps a product id to the number of sites it pays for by case-insensitive substring match,
	 * using the upper bound of each range; the no-limit id maps to 11. Example:
	 * "riscobasicpackage_4_6_fc" contains "riscobasicpackage_4_6", so it returns 6. A null or
	 * unknown id returns 0.
	 */
	private int getPayedSiteCount(String subscription) {
		if (subscription != null) {
			if (subscription.toLowerCase().contains("riscobasicpackage_1_1")) {
				return 1;
			} else if (subscription.toLowerCase().contains("riscobasicpackage_2_2")) {
				return 2;
			} else if (subscription.toLowerCase().contains("riscobasicpackage_3_3")) {
				return 3;
			} else if (subscription.toLowerCase().contains("riscobasicpackage_4_6")) {
				return 6;
			} else if (subscription.toLowerCase().contains("riscobasicpackage_7_10")) {
				return 10;
			} else if (subscription.toLowerCase().contains("riscobasicpackage_nolimit")) {
				return 11;
			}
		}
		return 0;
	}

	/**
	 * Chooses one product id for a site count, with the second app package using "_fc" ids.
	 * Example: 5 falls to default and matches 4..6; 8 matches 7..10; 0, negative or above 10 gives
	 * the no-limit id. For any other package the list stays empty, and callers that take get(0)
	 * throw.
	 */
	private List<String> getSubscriptionForSites(int size) {
		List<String> result = new ArrayList<>();
		String apk = RiscoApplication.getCurrentInstance().getPackageName();
		if (apk.equals("com.homeguard")) {
			switch (size) {
				case 1:
					result.add("riscobasicpackage_1_1");
					break;
				case 2:
					result.add("riscobasicpackage_2_2");
					break;
				case 3:
					result.add("riscobasicpackage_3_3");
					break;
				default:
					if (size >= 4 && size <= 6) {
						result.add("riscobasicpackage_4_6");
					} else if (size >= 6 && size <= 10) {
						result.add("riscobasicpackage_7_10");
					} else {
						result.add("riscobasicpackage_nolimit");
					}
					break;
			}
		} else if (apk.equals("com.homeguardapp")) {
			// The list is still empty here; clearing it has no effect.
			result.clear();
			switch (size) {
				case 1:
					result.add("riscobasicpackage_1_1_fc");
					break;
				case 2:
					result.add("riscobasicpackage_2_2_fc");
					break;
				case 3:
					result.add("riscobasicpackage_3_3_fc");
					break;
				default:
					if (size >= 4 && size <= 6) {
						result.add("riscobasicpackage_4_6_fc");
					} else if (size >= 6 && size <= 10) {
						result.add("riscobasicpackage_7_10_fc");
					} else {
						result.add("riscobasicpackage_nolimit_fc");
					}
					break;
			}
		}

		if (!result.isEmpty()) {
			LogDebug.i(TAG, "Best package is " + result.get(0));
		}
		return result;
	}

	/**
	 * Same mapping as getSubscriptionForSites, but the count comes from getSiteNum, which also
	 * counts active sites without a product. Example: 5 sites in the second package give
	 * "riscobasicpackage_4_6_fc".
	 */
	public List<String> getBestSuitableSubs() {
		List<String> subs = new ArrayList<>();
		int siteNum = getSiteNum();
		String apk = RiscoApplication.getCurrentInstance().getPackageName();

		if (apk.equals("com.homeguard")) {
			switch (siteNum) {
				case 1:
					subs.add("riscobasicpackage_1_1");
					break;
				case 2:
					subs.add("riscobasicpackage_2_2");
					break;
				case 3:
					subs.add("riscobasicpackage_3_3");
					break;
				default:
					if (siteNum >= 4 && siteNum <= 6) {
						subs.add("riscobasicpackage_4_6");
					} else if (siteNum >= 6 && siteNum <= 10) {
						subs.add("riscobasicpackage_7_10");
					} else {
						subs.add("riscobasicpackage_nolimit");
					}
					break;
			}
		} else if (apk.equals("com.homeguardapp")) {
			subs.clear();
			switch (siteNum) {
				case 1:
					subs.add("riscobasicpackage_1_1_fc");
					break;
				case 2:
					subs.add("riscobasicpackage_2_2_fc");
					break;
				case 3:
					subs.add("riscobasicpackage_3_3_fc");
					break;
				default:
					if (siteNum > 4 && siteNum <= 6) {
						subs.add("riscobasicpackage_4_6_fc");
					} else if (siteNum > 6 && siteNum <= 10) {
						subs.add("riscobasicpackage_7_10_fc");
					} else {
						subs.add("riscobasicpackage_nolimit_fc");
					}
					break;
			}
		}
		if (!subs.isEmpty()) {
			LogDebug.i(TAG, "Best package is " + subs.get(0));
		}
		return subs;
	}

	/**
	 * Counts grand-master sites with billing details whose state is not NotRequired. An Active
	 * site counts only when it has a product id. Example: one Active site with a product, one
	 * Expired site and one NotRequired site give 2.
	 */
	public int getOptimalPayedCountSiteNum() {
		int count = 0;
		ArrayList<Site> arraySites = system.getArraySites();
		for (int i = 0; i < arraySites.size(); i++) {
			Site site = arraySites.get(i);
			if (site.isUserGrandMaster() && site.getSiteBillingDetails() != null) {
				BasicAccess basicAccess = site.getSiteBillingDetails().getBasicAccess();
				if (site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() != SubscriptionState.NotRequired.getKey()) {
					if (basicAccess.getSiteSubscriptionState() != SubscriptionState.Active.getKey() || basicAccess.getProductId() != null) {
						count++;
					}
				}
			}
		}
		LogDebug.i(TAG, "Count " + count);
		return count;
	}

	/**
	 * Counts every grand-master site with billing details whose state is not NotRequired, whatever
	 * its product or subscription.
	 */
	public int getSiteNum() {
		int count = 0;
		ArrayList<Site> arraySites = system.getArraySites();
		for (int i = 0; i < arraySites.size(); i++) {
			Site site = arraySites.get(i);
			if (site.isUserGrandMaster() && site.getSiteBillingDetails() != null) {
				if (site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() != SubscriptionState.NotRequired.getKey()) {
					count++;
				}
			}
		}
		LogDebug.i(TAG, "Count " + count);
		return count;
	}

	/**
	 * Same filter as getOptimalPayedCountSiteNum, except that an Active site is kept only when it
	 * has a subscription id rather than a product id. Returns the sites instead of a count.
	 */
	public List<Site> getBillableList() {
		List<Site> sites = new ArrayList<>();
		ArrayList<Site> arraySites = system.getArraySites();
		for (int i = 0; i < arraySites.size(); i++) {
			Site site = arraySites.get(i);
			if (site.getSiteBillingDetails() != null && site.isUserGrandMaster()) {
				if (site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() != SubscriptionState.NotRequired.getKey()) {
					if (site.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() != SubscriptionState.Active.getKey()
							|| site.getSiteBillingDetails().getBasicAccess().getSubscriptionId() != null
					) {
						sites.add(site);
					}
				}
			}
		}
		return sites;
	}

	/**
	 * Order matters: nextPlan compares positions in this list, and the positions do not follow
	 * site count. Example: 4_6 is index 0 and 1_1 is index 3.
	 */
	public List<String> getSKList() {
		List<String> skList = new ArrayList<>();
		String apk = RiscoApplication.getCurrentInstance().getPackageName();
		skList.add("riscobasicpackage_4_6");
		skList.add("riscobasicpackage_7_10");
		skList.add("riscobasicpackage_2_2");
		skList.add("riscobasicpackage_1_1");
		skList.add("riscobasicpackage_3_3");
		skList.add("riscobasicpackage_nolimit");
		if (apk.equals("com.homeguardapp")) {
			skList.clear();
			skList.add("riscobasicpackage_4_6_fc");
			skList.add("riscobasicpackage_7_10_fc");
			skList.add("riscobasicpackage_2_2_fc");
			skList.add("riscobasicpackage_1_1_fc");
			skList.add("riscobasicpackage_3_3_fc");
			skList.add("riscobasicpackage_nolimit_fc");
		}
		return skList;
	}

	/**
	 * The pattern has no zone, so the date is read in the device's default zone. Example: an
	 * expiry 5 days ahead gives 5, which is true. A past date gives 0, which is false. The exact
	 * current moment gives 1, which is true. Unparseable text throws ParseException.
	 */
	public static boolean isExpirationAlertBefore2Week(String expirationDate) throws ParseException {
		Date parse = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").parse(expirationDate);
		Date today = Calendar.getInstance().getTime();
		long dayDif = dayDifference(today, parse);
		return dayDif > 0 && dayDif <= 14;
	}

	/**
	 * Current time as UTC wall-clock text in the same pattern that the expiry dates use.
	 */
	public static String utcDateTimeAsString() {
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		df.setTimeZone(TimeZone.getTimeZone("UTC"));
		return df.format(new Date());
	}

	/**
	 * Parses both the expiry and the current UTC text with the same zone-less parser, so both are
	 * read as wall-clock times in one zone. Any negative millisecond gap, even 1 ms, counts as
	 * expired.
	 */
	public static boolean isExpired(String expirationDate) throws ParseException {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		Date parse = simpleDateFormat.parse(expirationDate);
		Date today = simpleDateFormat.parse(utcDateTimeAsString());
		long dayDif = timeDifference(today, parse);
		return dayDif < 0;
	}

	/**
	 * Returns 0 when serverDate is past and 1 when the two are equal. Otherwise it returns whole
	 * days, truncated. Example: 36 hours ahead gives 1; 10 hours ahead gives 0, the same as a past
	 * date.
	 */
	public static long dayDifference(Date today, Date serverDate) {
		if (today.compareTo(serverDate) > 0) {
			LogDebug.i(TAG, "today is after serverDate");
			return 0;
		} else if (today.compareTo(serverDate) < 0) {
			LogDebug.i(TAG, "today is before serverDate");
		} else if (today.compareTo(serverDate) == 0) {
			LogDebug.i(TAG, "today is equal to serverDate");
			return 1;
		}
		//milliseconds
		long different = serverDate.getTime() - today.getTime();

		long daysDiff = TimeUnit.DAYS.convert(different, TimeUnit.MILLISECONDS);
		LogDebug.i(TAG, "Days: " + daysDiff);
		return daysDiff;
	}

	/**
	 * Returns the raw millisecond difference; the day count is computed only for the log.
	 */
	public static long timeDifference(Date today, Date serverDate) {
		long different = serverDate.getTime() - today.getTime();
		long daysDiff = TimeUnit.DAYS.convert(different, TimeUnit.MILLISECONDS);
		LogDebug.i(TAG, "Days: " + daysDiff);
		return different;
	}

	/**
	 * Preference keys; the two DO_NOT_SHOW keys are combined with a user name or site id before
	 * use.
	 */
	public static final String PURCHASE_TOKEN_KEY = "purchase_token_key";
	public static final String DO_NOT_SHOW_AGAIN_SUB_USER = "DO_NOT_SHOW_AGAIN_SUB_USER";
	public static final String DO_NOT_SHOW_NON_OPTIMAL = "DO_NOT_SHOW_NON_OPTIMAL";

	public static ArrayList<Site> getResignSites() {
		return reginSites;
	}

	/**
	 * Compares the positions of the current and auto-renew products in getSKList. The change-price
	 * view is shown only when the current index is higher. Example: current 1_1 at index 3 and
	 * auto-renew 2_2 at index 2 shows it. Ids missing from the list count as -1.
	 */
	public void nextPlan(SiteBillingDetails siteBillingDetails) {
		BasicAccess basicAccess = siteBillingDetails.getBasicAccess();
		if (basicAccess == null) {
			return;
		}
		// Returns early, without any prompt, when there is no auto-renew product.
		if (siteBillingDetails.getBasicAccess().getAutoRenewProductId() == null) {
			LogDebug.i(TAG, "AutoReviewProductId is empty");
			return;
		}

		if (basicAccess.getProductId() == null) {
			LogDebug.i(TAG, "ProductId is empty");
			return;
		}

		List<String> skList = getSKList();
		int activeProductIdIndex = -1;
		int autoRenewIndex = -1;
		for (int i = 0; i < skList.size(); i++) {
			if (skList.get(i).equals(siteBillingDetails.getBasicAccess().getProductId())) {
				activeProductIdIndex = i;
			}
			if (skList.get(i).equals(siteBillingDetails.getBasicAccess().getAutoRenewProductId())) {
				autoRenewIndex = i;
			}
		}
		if (activeProductIdIndex > autoRenewIndex) {
			// activity must be a FragmentActivity for this cast.
			RiscoPayNavigation.getNavigation().showChangePriceView((FragmentActivity) activity, siteBillingDetails);
		} else if (activeProductIdIndex == autoRenewIndex) {
			return;
		}
	}

	/**
	 * Returns null after a platform conflict, or when no params are built. The first branch covers
	 * no current product, the same product, no cached token, or an Expired or Canceled site. In
	 * that branch, params are built only for Expired, OnGrace or Canceled, so null is returned
	 * otherwise. The else branch switches plans with the old sku and token.
	 */
	public BillingResult purchase(@NonNull Subscription subscription) {
		if (checkPlatformConflict(activity, workedSite.getSiteBillingDetails())) return null;
		BillingFlowParams flowParams = null;
		String currentProductId = getProductId();
		String selectedBillingSkuPart = subscription.getId();
		UserInfo userInfo = RGSystem.getInstance().getUserInfo();
		int siteSubscriptionState = workedSite.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState();

		if (currentProductId == null || currentProductId.equalsIgnoreCase(selectedBillingSkuPart) || getPurchaseKey() == null ||
				SubscriptionState.Expired.getKey() == siteSubscriptionState
				|| siteSubscriptionState == SubscriptionState.Canceled.getKey()
		) {
			LogDebug.i(TAG, "Billing Detail : " + workedSite.getSiteBillingDetails());
			if (SubscriptionState.Expired.getKey() == siteSubscriptionState
					|| siteSubscriptionState == SubscriptionState.OnGrace.getKey()
					|| siteSubscriptionState == SubscriptionState.Canceled.getKey()
			) {
				flowParams = BillingFlowParams.newBuilder()
						.setSkuDetails(subscription.getBilling())
						.setObfuscatedAccountId(Integer.toString(userInfo.getUserId()))
						.build();
			}
		} else {
			LogDebug.i(TAG, "Billing OldSku : " + getProductId() + ", Purchase key = " + getPurchaseKey() + ", selected " + subscription.getBilling());
			flowParams = BillingFlowParams.newBuilder()
					.setSkuDetails(subscription.getBilling())
					.setOldSku(getProductId(), getPurchaseKey())
					.setObfuscatedAccountId(Integer.toString(userInfo.getUserId()))
					.build();

		}
		if (flowParams != null) {
			return launchBillingFlow(activity, flowParams);
		}
		return null;
	}

	/**
	 * Queues one delete request per site and reports true right away, without waiting for any
	 * request to finish or checking its outcome.
	 */
	public void resignFromSites(List<Site> sites, FragmentActivity activity, Callback<Boolean> callback) {
		LogDebug.i(TAG, "resignFromSites ");
		for (int i = 0; i < sites.size(); i++) {
			resign(sites.get(i), activity);
		}
		callback.done(true);
	}

	/**
	 * Runs siteDelete through ICAPI.execute with the current user's token. An error is only
	 * logged; the caller is not told.
	 */
	private void resign(Site site, FragmentActivity activity) {
		ICAPI.execute(() -> {
			LogDebug.i(TAG, "resign: with the site " + site);
			RGSystem system = RGSystem.getInstance();
			RGUser rgUser = RGUser.getInstance();
			ResponseJson response = new ICAPI().siteDelete(system.getElasURL(),
					rgUser.getAuthorizationTokenType(rgUser.getUserName()),
					rgUser.getAuthorizationToken(rgUser.getUserName()), null, site.getId());
			LogDebug.i(TAG, "Response during the resign " + response.getResponse());
			boolean error = ICAPI.isError(this.activity, response.getResponseState());
			if (error) {
				LogDebug.e(TAG, "Errror is " + response.getErrorText());
			}
		});
	}

	/**
	 * Site held for the login flow; releaseSiteForLogin sets it back to null.
	 */
	public static Site getSiteForLogin() {
		return siteForLogin;
	}

	private static Site siteForLogin;

	public static void releaseSiteForLogin() {
		siteForLogin = null;
	}


	/**
	 * Request code passed to startActivityForResult by resubscribeByIntent.
	 */
	public static int RESUBSCRIPTION_STATE = 212;
	public static final String SITE_FOR_LOGIN = "site_for_login";


	private interface CheckSubscriptionCallback {
		void onCheck(SubscriptionCampationState subState);
	}

	/**
	 * Single-result callback used by the server-side calls below.
	 */
	public interface Callback<T> {
		void done(T t);
	}

	/**
	 * Acknowledges first. When the delayed acknowledge callback runs, whatever its result, it
	 * sends the token and signature to the server for verification and then refreshes billing
	 * data. success is posted to the main thread whatever the refresh reports.
	 */
	public void verifyRiscoPurchase(final Activity activity, String signature, String purchaseToken, Runnable success) {
		purchaseAcknowledgement(purchaseToken, billingResult -> {
			ICAPI.execute(() -> {
				LogDebug.i(TAG, "Verification through Google purchase API response => ");
				RGSystem system = RGSystem.getInstance();
				RGUser rgUser = RGUser.getInstance();
				String packageName = activity.getPackageName();
				ICAPI icapi = new ICAPI();
				icapi.verifyGooglePurchase(system.getElasURL(),
						rgUser.getAuthorizationTokenType(rgUser.getUserName()),
						rgUser.getAuthorizationToken(rgUser.getUserName()),
						rgUser.getICAPISessionId(rgUser.getUserName()),
						packageName, signature, purchaseToken);
				updateBillingData(activity, done -> {
					if (success != null) {
						mainHandler.post(success);
					}
				});
			});
		});
	}

	/**
	 * Refreshes sites from the server. On success, workedSite is replaced by a copy of the site
	 * with the same id and done(true) is called. A false refresh or an exception leads to
	 * done(false). The callback runs on whatever thread ICAPI.execute uses.
	 */
	public void updateBillingData(Activity activity, Callback<Boolean> responseListener) {
		ICAPI.execute(() -> {
			LogDebug.i(TAG, "updateBillingData  =>");
			try {
				RGSystem system = RGSystem.getInstance();
				ICAPI icapi = new ICAPI();
				LogDebug.i(TAG, "workedSite 2 " + workedSite);
				if (system.refreshOnPurchaseUpdate(icapi)) {
					ArrayList<Site> siteList = system.getArraySites();
					for (Site site : siteList) {
						if (site.getSiteBillingDetails() != null && site.getSiteBillingDetails().getBasicAccess() != null) {
							LogDebug.i(TAG, "updateBillingData  => site = " + site.getSiteBillingDetails().getBasicAccess());

						}
						// Stops at the first id match, so sites after the worked site are not
						// logged.
						if (workedSite != null && workedSite.getId() == site.getId()) {
							LogDebug.i(TAG, "updateBillingData  => workedSite = " + workedSite.getSiteBillingDetails().getBasicAccess());
							// A copy is stored, so later changes to the system's site list do not
							// change workedSite.
							workedSite = site.copy();
							break;
						}
					}
					responseListener.done(true);
					return;
				}

			} catch (Exception e) {
				LogDebug.i(TAG, "Exception in Get Site List " + e);
			}
			// reached once on failure or exception
			responseListener.done(false);
		});
	}

	/**
	 * True only when the worked site's state is Canceled; any null along the chain gives false.
	 */
	public boolean isUserHaveSubscriptionCanceled() {
		return workedSite != null &&
				workedSite.getSiteBillingDetails() != null &&
				workedSite.getSiteBillingDetails().getBasicAccess() != null &&
				workedSite.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.Canceled.getKey();
	}

	/**
	 * Null-checked read of the server's flag saying whether the user has a subscription.
	 */
	public boolean isUserHaveSubscription() {
		return workedSite != null &&
				workedSite.getSiteBillingDetails() != null &&
				workedSite.getSiteBillingDetails().getBasicAccess() != null
				&& workedSite.getSiteBillingDetails().getBasicAccess().isUserHaveSubscription();
	}

	/**
	 * Sends the free-trial acknowledgment for the current user through ICAPI.execute and reports
	 * to responseListener.
	 */
	public void existingUserAcknowledgeFreeTrial(FragmentActivity activity, Callback<Boolean> responseListener) {
		ICAPI.execute(() -> {
			try {
				ICAPI icapi = new ICAPI();
				RGSystem system = RGSystem.getInstance();
				RGUser rgUser = RGUser.getInstance();
				ResponseJson responseJson = icapi.existingUserAcknowledgeFreeTrial(activity, system.getElasURL(),
						rgUser.getAuthorizationTokenType(rgUser.getUserName()), rgUser.getAuthorizationToken(rgUser.getUserName()));
				boolean error = ICAPI.isError(activity, responseJson.getResponseState());
				if (error) {
					LogDebug.e(TAG, "Errror is " + responseJson.getErrorText());
					responseListener.done(true);
				}
			} catch (Exception e) {
				responseListener.done(false);
			}
			responseListener.done(true);
		});
	}

	/**
	 * Same check as isUserHaveSubscriptionCanceled: true only for the Canceled state.
	 */
	public boolean isUserHaveCanceledSubscription() {
		return workedSite != null &&
				workedSite.getSiteBillingDetails() != null &&
				workedSite.getSiteBillingDetails().getBasicAccess() != null
				&& workedSite.getSiteBillingDetails().getBasicAccess().getSiteSubscriptionState() == SubscriptionState.Canceled.getKey();
	}

	/**
	 * True only for a non-blank auto-renew product id; whitespace-only counts as absent.
	 */
	public boolean isUserHaveAutoRenewedSubscription() {
		return workedSite != null &&
				workedSite.getSiteBillingDetails() != null &&
				workedSite.getSiteBillingDetails().getBasicAccess() != null
				&& workedSite.getSiteBillingDetails().getBasicAccess().getAutoRenewProductId() != null
				&& workedSite.getSiteBillingDetails().getBasicAccess().getAutoRenewProductId().trim().length() > 0;
	}

	/**
	 * True when the renewing plan differs from the current one, ignoring case; false if either id
	 * is missing.
	 */
	public boolean isAutoRenewedSubscritionInFeature() {
		if (workedSite != null &&
				workedSite.getSiteBillingDetails() != null &&
				workedSite.getSiteBillingDetails().getBasicAccess() != null
		) {
			BasicAccess basicAccess = workedSite.getSiteBillingDetails().getBasicAccess();
			if (basicAccess.getProductId() != null && basicAccess.getAutoRenewProductId() != null) {
				return !basicAccess.getProductId().equalsIgnoreCase(basicAccess.getAutoRenewProductId());
			}
		}
		return false;
	}

	/**
	 * Result values for the plan comparisons below.
	 */
	public enum SubscriptionCampationState {
		SubscriptionNoExist,
		SubscriptionNoChanged,
		SubscriptionAreEqual,
		SubscriptionIsBigger,
		SubscriptionIsSmaller,
		SubscriptionOptimal,
		SubscriptionNonOptimal
	}

	/**
	 * Reads through the static instance. For a subscribed user, it is NonOptimal when the user's
	 * plan pays for more sites than the optimal one. Example: user 4_6 (6) and 2 billable sites
	 * give optimal 2_2 (2), so NonOptimal. An unsubscribed user gets Optimal, and any exception
	 * gives NonOptimal.
	 */
	public SubscriptionCampationState isUserHaveNonOptimalSubscription() {
		try {
			boolean isUserSubscribed = riscoPay.isUserHaveSubscription();
			if (isUserSubscribed) {
				List<String> userSubs = getUserSubs();
				if (userSubs.isEmpty()) {
					return SubscriptionCampationState.SubscriptionNoExist;
				}
				List<String> optimalSubs = getOptimalSubs();
				String user = userSubs.get(0);
				String optimal = optimalSubs.get(0);

				int userPayedSiteCount = getPayedSiteCount(user);
				int optimalPayedSiteCount = getPayedSiteCount(optimal);
				if (userPayedSiteCount > optimalPayedSiteCount) {
					return SubscriptionCampationState.SubscriptionNonOptimal;
				} else {
					return SubscriptionCampationState.SubscriptionOptimal;
				}

			}
		} catch (Exception e) {
			return SubscriptionCampationState.SubscriptionNonOptimal;
		}
		return SubscriptionCampationState.SubscriptionOptimal;
	}

	/**
	 * Optimal only when the paid site counts match exactly; any exception, such as an empty
	 * optimal list, gives NonOptimal.
	 */
	public SubscriptionCampationState isUserHaveOptimalSubscription() {
		try {
			List<String> userSubs = getUserSubs();
			List<String> optimalSubs = getOptimalSubs();
			String user = userSubs.get(0);
			String optimal = optimalSubs.get(0);

			int userPayedSiteCount = getPayedSiteCount(user);
			int optimalPayedSiteCount = getPayedSiteCount(optimal);
			if (userPayedSiteCount == optimalPayedSiteCount) {
				return SubscriptionCampationState.SubscriptionOptimal;
			} else {
				return SubscriptionCampationState.SubscriptionNonOptimal;
			}
		} catch (Exception e) {

		}
		return SubscriptionCampationState.SubscriptionNonOptimal;
	}

	/**
	 * True when a subscribed user's plan covers fewer sites than the optimal plan. Example: 1_1
	 * (1) against an optimal 3_3 (3).
	 */
	public boolean isUserHaveSmallerThenHisNeeds() {
		boolean isUserSubscribed = isUserHaveSubscription();
		if (isUserSubscribed) {
			List<String> userSubs = getUserSubs();
			List<String> optimalSubs = getOptimalSubs();
			String user = userSubs.get(0);
			String optimal = optimalSubs.get(0);

			int userPayedSiteCount = getPayedSiteCount(user);
			int optimalPayedSiteCount = getPayedSiteCount(optimal);
			if (userPayedSiteCount < optimalPayedSiteCount) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mirror of the method above: true when the user's plan covers more sites than the optimal
	 * plan.
	 */
	public boolean isUserHaveLargestThenHisNeeds() {
		boolean isUserSubscribed = isUserHaveSubscription();
		if (isUserSubscribed) {
			List<String> userSubs = getUserSubs();
			List<String> optimalSubs = getOptimalSubs();
			String user = userSubs.get(0);
			String optimal = optimalSubs.get(0);

			int userPayedSiteCount = getPayedSiteCount(user);
			int optimalPayedSiteCount = getPayedSiteCount(optimal);
			if (userPayedSiteCount > optimalPayedSiteCount) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Ranks the selected plan by paid site count. Equal to both optimal and current gives
	 * AreEqual. Equal to optimal only gives Optimal. Otherwise the result is IsBigger or IsSmaller
	 * relative to optimal. Example: selected 2_2 (2), optimal 2, user 6 gives Optimal.
	 */
	public SubscriptionCampationState compareWithUser(Subscription subscription) {
		List<String> userSubs = getUserSubs();
		List<String> optimalSubs = getOptimalSubs();
		String selectedBillingSkuPart = subscription.getId();
		String user = userSubs.get(0);
		String optimal = optimalSubs.get(0);

		int selectedSiteCount = getPayedSiteCount(selectedBillingSkuPart);
		int userPayedSiteCount = getPayedSiteCount(user);
		int optimalPayedSiteCount = getPayedSiteCount(optimal);
		if (selectedSiteCount == optimalPayedSiteCount && selectedSiteCount == userPayedSiteCount) {
			return SubscriptionCampationState.SubscriptionAreEqual;
		} else if (selectedSiteCount == optimalPayedSiteCount && selectedSiteCount != userPayedSiteCount) {
			return SubscriptionCampationState.SubscriptionOptimal;
		} else if (selectedSiteCount != optimalPayedSiteCount && selectedSiteCount > optimalPayedSiteCount) {
			return SubscriptionCampationState.SubscriptionIsBigger;
		} else if (selectedSiteCount != optimalPayedSiteCount && selectedSiteCount < optimalPayedSiteCount) {
			return SubscriptionCampationState.SubscriptionIsSmaller;
		}
		return SubscriptionCampationState.SubscriptionNoChanged;
	}

	/**
	 * Day count comes from dayDifference, and 0 is raised to 1, so past dates show one day. Three
	 * or fewer days turn the text and icon red and start the blink. Example: 2 days gives red, the
	 * plural string with 2, and the animation.
	 */
	public void showDaysDiffsUi(Date serverDate, View root) {
		TextView messageHolder = root.findViewById(R.id.alert_text);
		ImageView alertImage = root.findViewById(R.id.alert_clock);
		Date today = new Date();
		long days = dayDifference(today, serverDate);
		if (days == 0) {
			days = 1;
		}
		if (days <= 3) {
			ImageViewCompat.setImageTintList(alertImage, ColorStateList.valueOf(root.getContext().getColor(R.color.red)));
			messageHolder.setTextColor(root.getContext().getColor(R.color.red));
		}
		if (days <= 1) {
			messageHolder.setText(String.format(root.getContext().getString(R.string.day_left), days));
		} else {
			messageHolder.setText(String.format(root.getContext().getString(R.string.days_left), days));
		}
		if (days <= 3) {
			startAnimation(root,true);
		}
	}

	/**
	 * Loads the indicator animation and attaches it to the view, lasting 1000 ms when isDark is
	 * true and 500 ms otherwise.
	 */
	private void startAnimation(View view, boolean isDark) {
		Animation animation = AnimationUtils.loadAnimation(view.getContext(), R.anim.record_indicator_animation);
		if (isDark) {
			animation.setDuration(1000);
		} else {
			animation.setDuration(500);
		}
		view.setAnimation(animation);
	}
}
