/*
 * Drives in-app billing through one IabHelper, with all state kept in static fields shared by
 * every instance. initialize stores the service and calls setupIab, which builds the helper and
 * starts its async setup; on success it sets serviceReady and queries the inventory. The inventory
 * listener looks up two product ids and passes each purchase to checkPaidable. checkPaidable
 * either writes the paid flag locally or hands the decision to PaidStatusListener through a
 * CloudPrefManager URL. buyInAppItem starts a purchase flow, passOnActivityResult feeds the
 * activity result back to the helper, and purchaseListener forwards the outcome to the calling
 * activity. Failures are handled by disposing the helper and setting it up again.
 */
package com.dorvator.floatingcontrol.manager;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;

import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.BaseActivity;
import com.dorvator.floatingcontrol.service.BillingHelper;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.inapp.IabHelper;
import com.dorvator.floatingcontrol.utils.inapp.IabResult;
import com.dorvator.floatingcontrol.utils.inapp.InAppPurchase;
import com.dorvator.floatingcontrol.utils.inapp.Inventory;

public final class BillingManager {

	private static BillingManager instance;
	private static BillingHelper serviceHelper;
	private static Handler handler;

	private static IabHelper iabHelper;
	private static IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {

		@Override
		public final void onQueryInventoryFinished(IabResult result, Inventory inv) {

			// log and stop when the inventory query failed
			if(result == null || result.isFailure() || inv == null) {
				LogUtils.error("check failed");
				return;
			}

			// Both product ids come from string resources, and the second is checked only when
			// AppConstants.USE_SUBSCRIPTION is on. A missing purchase is still passed on, and
			// checkPaidable counts it as unpaid.
			InAppPurchase adPurchase = inv.getPurchase(service.getString(R.string.appstore_inapp_1));
			InAppPurchase rowsPurchase = inv.getPurchase(service.getString(R.string.appstore_inapp_2));
			checkPaidable(adPurchase, Item.NORMAL_SIMPLE);
			if(AppConstants.USE_SUBSCRIPTION) {
				checkPaidable(rowsPurchase, Item.SUBSCRIPTION_ROWS);
			}
		}
	};

	private static BaseActivity activity;
	/**
	 * Purchase results go to whichever activity last called buyInAppItem; they are dropped when
	 * none is set.
	 */
	private static IabHelper.PurchaseListener purchaseListener = new IabHelper.PurchaseListener() {

		@Override
		public final void onIabPurchaseFinished(IabResult result, InAppPurchase purchase) {

			if(activity != null) activity.handleInappPurchase(result, purchase);
		}
	};

	private static boolean serviceReady;
	public final boolean isServiceReady() {
		return serviceReady;
	}

	/**
	 * True only when the result succeeded and the purchase carries the developer payload from
	 * string resources; a null purchase is rejected.
	 */
	public final boolean isResultOk(IabResult result, InAppPurchase purchase) {
		return result != null && result.isSuccess() && isPurchaseValid(purchase);
	}

	private static boolean isPurchaseValid(InAppPurchase purchase) {
		if(purchase != null) {
			String devPAyload = service.getResources().getString(R.string.consts_inapp_devpayload);
			return purchase.getDeveloperPayload().equals(devPAyload);
		} else {
			return false;
		}
	}

	private static  Service service;

	public final void initialize(Service service) {
		BillingManager.service = service;

		setupIab();
	}
	/**
	 * With no helper yet, this only starts setup, whose success callback runs the inventory query
	 * itself. Otherwise it queries when setup has finished, and rebuilds the helper when setup is
	 * still pending or failed, or when the query throws.
	 */
	public final void checkPurchaseDaily() {
		if(iabHelper == null) {
			try {
				setupIab();
			} catch (Exception e) {
				LogUtils.error(e);
			}
			return;
		}

		try {
			if(isServiceReady() )
				iabHelper.queryInventoryAsync(inventoryListener);
			else {
				disposeIab();
				setupIab();
			}
		} catch (Exception e) {
			LogUtils.error(e);

			disposeIab();
			setupIab();
		}
	}

    /**
     * The helper is disposed only when force is true; otherwise it is kept.
     */
    public final void cleanUp(boolean force) {
    	if(force) disposeIab();
    }

	private void setupIab() {
		// Does nothing until initialize has stored a service.
		if(service == null) return;

        // Cleared before the new helper is created, so isServiceReady reports false until the
        // async setup succeeds.
        serviceReady = false;

        iabHelper = new IabHelper(service, service.getResources().getString(R.string.appstore_public_key));
        iabHelper.enableDebugLogging(false, LogUtils.TAG);
        iabHelper.startSetup(new IabHelper.SetupListener() {
            @Override
            public final void onIabSetupFinished(IabResult result) {
            	LogUtils.error("setup fin");

                if(result == null) 	return;
                LogUtils.error("result : " + result.isSuccess());
                // A failed setup leaves serviceReady false, which makes the next
                // checkPurchaseDaily rebuild the helper.
                if(result.isSuccess()) {
                	serviceReady = true;

					try {
						if(iabHelper != null)
							iabHelper.queryInventoryAsync(inventoryListener);
						else {
							disposeIab();
							setupIab();
						}
					} catch (Exception e) {
						LogUtils.error(e);

						disposeIab();
						setupIab();
					}
                }
            }
        });
	}
	
	private static void disposeIab() {
		if(iabHelper != null) {
			try {
				iabHelper.dispose();
			} catch (Exception e) {
				LogUtils.error(e);
			}
			iabHelper = null;
		}

        serviceReady = false;
	}

	/**
	 * A purchase counts as paid only when its payload matches and its purchase state is 0; a null
	 * purchase is both invalid and cancelled. Without a per-item URL (index 0 for the ad item, 1
	 * for rows) the flag is written locally. With a URL, PaidStatusListener decides after reading
	 * it, receiving isCancelledItem as notPurchased and isPurchasedItem as isValid.
	 */
	private static void checkPaidable(InAppPurchase purchase, Item item) {
		// Is item purchased ?
		final boolean isPurchasedItem = isPurchaseValid(purchase);
		final boolean isCancelledItem = purchase != null ? purchase.getPurchaseState() != 0 : true;

		boolean isAd = item == Item.NORMAL_SIMPLE;
		final String url = CloudPrefManager.getInstance().getPrefPaidSpecificUrl(isAd ? 0 : 1);
		if(url == null) {
			AppPreferences.getInstance().putBoolean(isAd ? AppPreferences.KEY_ETC_PAID_AD : AppPreferences.KEY_ETC_PAID_ROWS, (isPurchasedItem && !isCancelledItem ? true : false));
			if(isPurchasedItem && !isCancelledItem) {
				// For a paid rows item the initialDate preference is removed; for a paid ad item
				// the foreground activity's ad layout is removed.
				if(!isAd) {
					AppPreferences.getInstance().removeKey("initialDate");
				} else {
					Activity baseActivity = ActivityManager2.getInstance().getRunningForegroundActivity();
					if(baseActivity != null) {
						((BaseActivity)baseActivity).removeAdLayout();
					}
				}
			}
		}else {
			CloudPrefManager.getInstance().readJsonFromUrl(url, new PaidStatusListener(isCancelledItem, isPurchasedItem, isAd, url, purchase), false);
		}

	}

	public enum Item {
		NORMAL_SIMPLE, SUBSCRIPTION_ROWS
	};
	
	/**
	 * Returns false only when the item is already flagged paid in preferences; otherwise it
	 * returns true, even when launching the flow threw and the helper was rebuilt. The activity is
	 * stored first so purchaseListener can reach it. initialize must have run, since service and
	 * iabHelper are dereferenced.
	 */
	public final boolean buyInAppItem(final BaseActivity activity, Item item, int requestCode) {
		final String developerPayload = service.getResources().getString(R.string.consts_inapp_devpayload);

		BillingManager.activity = activity;

		switch(item) {
		case NORMAL_SIMPLE : {
				boolean isPurchased = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD);
				if(isPurchased) return false;

				final String sku1 = service.getResources().getString(R.string.appstore_inapp_1);
				try {
					iabHelper.launchPurchaseFlow(BillingManager.activity, sku1, requestCode, purchaseListener, developerPayload);
				} catch (Exception e) {
					LogUtils.error(e);

					disposeIab();
					setupIab();
				}
			}
			break;

		case SUBSCRIPTION_ROWS : {
				boolean isPurchased = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_ROWS);
				if(isPurchased) return false;

				final String sku1 = service.getResources().getString(R.string.appstore_inapp_2);
				try {
					iabHelper.launchSubscriptionPurchaseFlow(BillingManager.activity, sku1, requestCode, purchaseListener, developerPayload);
				} catch (Exception e) {
					LogUtils.error(e);

					disposeIab();
					setupIab();
				}
			}
			break;
		}

		return true;
	}

	/**
	 * Lets the helper consume the activity result of a flow started by buyInAppItem, and returns
	 * whether the helper handled it.
	 */
	public final boolean passOnActivityResult(int requestCode, int resultCode, Intent data) {
		return iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Created lazily; since all state is static, every instance would share it anyway.
	 */
	public static BillingManager getInstance() {
		if(instance == null) {
			instance = new BillingManager();
		}

		return instance;
	}

	public final String getDeveloperPayload() {
		return service.getString(R.string.consts_inapp_devpayload);
	}
}
