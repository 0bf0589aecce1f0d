/*
 * Binds to the Play Store in-app billing service and wraps version 3 calls that list owned items,
 * start a purchase and consume a purchase. The constructor starts the bind at once, but
 * billingService stays null until onServiceConnected stores the binder and posts message 12 to the
 * caller's handler, so the query methods belong after that message. setItemInfo supplies the item
 * id and type that getPurchases and getBuyIntent read.
 */
package com.dorvator.floatingcontrol.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;
import com.dorvator.floatingcontrol.exception.SsyException;
import com.dorvator.floatingcontrol.utils.HandlerUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;

import java.util.ArrayList;

public final class BillingHelper {
	IInAppBillingService billingService;
	ServiceConnection serviceConnection;
	Context context;
	Handler handler;
	/**
	 * Set on the first connection and not cleared by a disconnect; finishBillingService unbinds
	 * only when it is true.
	 */
	boolean connected;
	private String packageName;
	private String itemId;
	private String itemType;

	public BillingHelper(Context context, String packageName, Handler handler) {
		this.context = context;
		this.packageName = packageName;
		this.handler = handler;
		initializeServiceConn();
	}

	public void initializeServiceConn() {
		serviceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				billingService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				billingService = IInAppBillingService.a.asInterface(service);
				connected = true;
				// Message 12 with no payload tells the owner's handler that the binder is ready.
				HandlerUtils.sendHandlerMesage(handler, 12, null, null);
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public ArrayList<String> getPurchasedItems() throws RemoteException, DeadObjectException, Exception {
		// A null continuation token asks for the first page of owned items only; itemType is
		// whatever setItemInfo last stored.
		Bundle ownedItems = billingService.getPurchases(3, packageName, itemType, null);
		if (ownedItems == null) {
			return null;
		}

		ArrayList<String> resultList = null;
		int response = ownedItems.getInt("RESPONSE_CODE");
		// Only response code 0 yields a list; any other code returns null, as does a null bundle,
		// while success with no items gives an empty list.
		if (response == 0) {
			ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
			int size = ownedSkus == null ? 0 : ownedSkus.size();
			resultList = new ArrayList<String>();
			for (int i = 0; i < size; ++i) {
				resultList.add(ownedSkus.get(i));
			}
		}
		return resultList;
	}

	public void launchBuyIntent(Activity activity, String sku, int requestCode)
			throws RemoteException, IntentSender.SendIntentException, SsyException, Exception {
		// In the billing API's argument order, itemId fills the product slot and the sku parameter
		// is sent as the developer payload.
		Bundle buyIntentBundle = billingService.getBuyIntent(3, packageName, itemId, itemType, sku);
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		if (pendingIntent == null) {
			throw new SsyException("Buy intent null");
		} else {
			// The purchase result comes back to the activity's onActivityResult under requestCode.
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		}
	}

	public void consumeProduct(final String productId) {
		// The remote call blocks, so it runs on its own thread; its response code is ignored and
		// failures are only logged.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					billingService.consumePurchase(3, context.getPackageName(), productId);
				} catch (RemoteException e) {
					LogUtils.error(e);
				} catch (Exception e1) {
					LogUtils.error(e1);
				}
			}
		}).start();
	}

	public void setItemInfo(String itemId, String itemType) {
		this.itemId = itemId;
		this.itemType = itemType;
	}

	public String getItemID() {
		return this.itemId;
	}

	public String getItemType() {
		return this.itemType;
	}

	public void finishBillingService() {
		if (serviceConnection != null && connected) {
			try {
				context.unbindService(serviceConnection);
			} catch (Exception e) {
				LogUtils.error(e);
			}
		}
	}
}
