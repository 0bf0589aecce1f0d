// Stand-in for the Play in-app billing service (AIDL version 3), answering unpaid: billing is reported
// supported, the store knows no products, nothing is owned and every purchase is refused. Only a test's
// own call to a.markOwned may mark an item owned. No call leaves this process.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IInAppBillingService extends IInterface {

	int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

	Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

	Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
			throws RemoteException;

	Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
			throws RemoteException;

	int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

	/** The stand-in service (named as the app calls it). */
	class a extends Binder implements IInAppBillingService {
		private static final int RESULT_OK = 0;
		private static final int RESULT_BILLING_UNAVAILABLE = 3;
		private static final int RESULT_ITEM_NOT_OWNED = 8;

		/** Owned items marked by tests: purchase token -> {type, sku, purchase data JSON}. */
		private static final Map<String, String[]> owned = new LinkedHashMap<>();

		/** Whatever binder the connection gave (possibly null), the answers come from this stand-in. */
		public static IInAppBillingService asInterface(IBinder binder) {
			return new a();
		}

		/** For tests only: marks sku (of type "inapp" or "subs") owned, with the given developer payload. */
		public static synchronized void markOwned(String type, String sku, String developerPayload) {
			String token = "test-" + sku;
			try {
				JSONObject data = new JSONObject()
						.put("orderId", token)
						.put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis())
						.put("purchaseState", 0)
						.put("developerPayload", developerPayload)
						.put("purchaseToken", token);
				owned.put(token, new String[] {type, sku, data.toString()});
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		/** For tests only: nothing owned again. */
		public static synchronized void clearOwned() {
			owned.clear();
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return RESULT_OK;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
			return result;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			ArrayList<String> skus = new ArrayList<>();
			ArrayList<String> data = new ArrayList<>();
			ArrayList<String> signatures = new ArrayList<>();
			synchronized (a.class) {
				for (String[] item : owned.values()) {
					if (item[0].equals(type)) {
						skus.add(item[1]);
						data.add(item[2]);
						signatures.add("");
					}
				}
			}
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", RESULT_OK);
			result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
			synchronized (a.class) {
				return owned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
			}
		}
	}
}
