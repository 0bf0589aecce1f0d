/*
 * Wraps the Play in-app billing service for one app. startSetup binds the service and records
 * whether subscriptions are supported; after that, queryInventoryAsync, the purchase flows and
 * handleActivityResult all go through the bound service field. Each of these checks that field
 * first and reports BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE when it is null. So a call made
 * before the connection arrives, after a disconnect or after dispose fails through the listener
 * instead of throwing. A purchase flow has two halves: launchPurchaseFlow stores the request code
 * and listener, and handleActivityResult later matches the activity result against them, verifies
 * the signed data and reports once. Owned purchases and new purchases pass the same RSA signature
 * check before they reach an Inventory or a listener.
 */
package com.dorvator.floatingcontrol.utils.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing (API version 3) over the Play billing service: setup, owned purchases and the
 * purchase flow. A purchase counts only if its data verifies against the app's public key.
 */
public class IabHelper {

    /**
     * Codes the billing service returns under RESPONSE_CODE; 0 is the only success value, and
     * IabResult.isSuccess tests for exactly that.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

    /**
     * Codes the helper makes up itself; they are negative, so they cannot equal any of the service
     * codes above, which run from 0 to 7.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Item type strings sent to the service; subscription calls are only made when setup found
     * "subs" supported.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Billing API version passed on every service call.
     */
    private static final int API_VERSION = 3;

    public interface SetupListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onIabPurchaseFinished(IabResult result, InAppPurchase purchase);
    }

    private final Context context;
    private final String base64PublicKey;
    /**
     * Lets inventory results be delivered on the main thread, whatever thread ran the query.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private String debugTag = "IabHelper";

    /**
     * Null until onServiceConnected supplies it, and null again after a disconnect or dispose.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * Only set once "inapp" support was confirmed; otherwise it stays false, and queryInventory
     * then skips subscriptions.
     */
    private boolean subscriptionsSupported;

    /** Set while a purchase flow waits for handleActivityResult. */
    private int purchaseRequestCode = -1;
    /**
     * Paired with purchaseRequestCode; both are set together before the buy intent starts and
     * cleared together when a result is taken.
     */
    private PurchaseListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        this.context = context;
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debugLogging = enable;
        debugTag = tag;
    }

    private void logDebug(String msg) {
        if (debugLogging) {
            Log.d(debugTag, msg);
        }
    }

    /**
     * Binds the billing service. The listener gets success once "inapp" billing is supported;
     * whether "subs" is supported is kept for the subscription flow.
     */
    public void startSetup(final SetupListener listener) {
        // Both callbacks run on the main thread, which is where Android delivers ServiceConnection
        // callbacks.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After this, later calls see null and report billing unavailable until a new
                // connection arrives.
                service = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.a.asInterface(binder);
                IabResult result;
                if (service == null) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service gave no interface.");
                } else {
                    try {
                        String packageName = context.getPackageName();
                        // Subscription support is only asked after in-app support answered OK; any
                        // other code is passed to the listener as the failure response.
                        int response = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                        if (response == BILLING_RESPONSE_RESULT_OK) {
                            subscriptionsSupported = service.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                        } else {
                            result = new IabResult(response, "In-app billing is not supported.");
                        }
                    } catch (RemoteException e) {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException during setup.");
                    }
                }
                logDebug("setup: " + result.getMessage());
                if (listener != null) {
                    listener.onIabSetupFinished(result);
                }
            }
        };

        // The explicit package means only the Play Store app can answer this bind.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        boolean bound;
        try {
            // Whether bindService returns false or throws SecurityException, no connection will
            // arrive, so the listener is told right here instead.
            bound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        if (!bound) {
            // Cleared so that dispose does not try to unbind a connection that was never bound.
            serviceConnection = null;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            }
        }
    }

    /**
     * Queries the owned "inapp" (and, if supported, "subs") purchases. The query runs on the
     * calling thread; the listener is called later on the main thread.
     */
    public void queryInventoryAsync(final InventoryListener listener) {
        IabResult result;
        Inventory inventory = null;
        try {
            // Any IabException keeps its own result and the inventory stays null; for example, no
            // connection gives response 3 with a null inventory.
            inventory = queryInventory();
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (IabException e) {
            result = e.getResult();
        }
        final IabResult finalResult = result;
        final Inventory finalInventory = inventory;
        // Even a failure is posted, so the listener is never called from inside this method.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onQueryInventoryFinished(finalResult, finalInventory);
                }
            }
        });
    }

    private Inventory queryInventory() throws IabException {
        if (service == null) {
            throw new IabException(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not connected.");
        }
        Inventory inventory = new Inventory();
        queryPurchases(inventory, ITEM_TYPE_INAPP);
        if (subscriptionsSupported) {
            queryPurchases(inventory, ITEM_TYPE_SUBS);
        }
        return inventory;
    }

    /**
     * Adds every owned purchase of the type whose data verifies. Pages are followed through the
     * continuation token.
     */
    private void queryPurchases(Inventory inventory, String itemType) throws IabException {
        // A null token asks for the first page, and each later request sends the token from the
        // previous answer. The loop ends when an answer carries no token or an empty one.
        String continuationToken = null;
        do {
            Bundle owned;
            try {
                owned = service.getPurchases(API_VERSION, context.getPackageName(), itemType, continuationToken);
            } catch (RemoteException e) {
                throw new IabException(IABHELPER_REMOTE_EXCEPTION, "RemoteException while querying purchases.", e);
            }
            int response = getResponseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // A failed page aborts the whole query, and purchases already read from earlier
                // pages are dropped with it.
                throw new IabException(response, "Querying owned items failed.");
            }
            ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // A missing data list counts as an empty page, but its continuation token is still
            // followed.
            int size = dataList == null ? 0 : dataList.size();
            for (int i = 0; i < size; i++) {
                String data = dataList.get(i);
                // If the signature list is shorter than the data list, the extra entries get a
                // null signature, which verifyPurchase rejects.
                String signature = signatureList != null && i < signatureList.size() ? signatureList.get(i) : null;
                if (!verifyPurchase(data, signature)) {
                    logDebug("purchase not verified, skipped");
                    continue;
                }
                try {
                    // Purchases are keyed by SKU, so a second purchase with the same SKU replaces
                    // the first.
                    inventory.addPurchase(new InAppPurchase(data));
                } catch (JSONException e) {
                    // An unverified entry is only skipped, but verified data that cannot be parsed
                    // fails the whole query.
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Bad purchase data.", e);
                }
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (!TextUtils.isEmpty(continuationToken));
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, PurchaseListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, PurchaseListener listener, String extraData) {
        // With no connection this check is skipped, so the private flow reports billing
        // unavailable rather than subscriptions not available.
        if (service != null && !subscriptionsSupported) {
            if (listener != null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions are not available."), null);
            }
            return;
        }
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Asks the service for the buy intent and starts it for result. Any refusal goes to the
     * listener at once; otherwise handleActivityResult reports the outcome.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode, PurchaseListener listener, String extraData) {
        IabResult result;
        if (service == null) {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service is not connected.");
        } else {
            try {
                Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
                int response = getResponseCode(buyIntentBundle);
                PendingIntent pendingIntent = response == BILLING_RESPONSE_RESULT_OK ? buyIntentBundle.<PendingIntent>getParcelable("BUY_INTENT") : null;
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    result = new IabResult(response, "Unable to buy item.");
                } else if (pendingIntent == null) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "No buy intent.");
                } else {
                    // The state is stored before the intent starts, so handleActivityResult can
                    // match the result; the return skips the immediate listener call below.
                    purchaseRequestCode = requestCode;
                    purchaseListener = listener;
                    act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
            } catch (IntentSender.SendIntentException e) {
                // The state set just before the send is undone, so a stray result with this
                // request code is not taken as the outcome of a flow that never started.
                purchaseListener = null;
                purchaseRequestCode = -1;
                result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send the buy intent.");
            } catch (RemoteException e) {
                // getBuyIntent throws before any state is stored, so nothing needs undoing here.
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while launching the purchase flow.");
            }
        }
        logDebug("purchase: " + result.getMessage());
        if (listener != null) {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    /**
     * Handles the result of the buy intent. Returns false if the request code is not that of the
     * pending purchase flow. The purchase is passed on only when it succeeded and verifies.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A flow started with a null listener leaves purchaseListener null, so its result is never
        // matched here and false is returned.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        PurchaseListener listener = purchaseListener;
        // Cleared before the listener is called, so the callback may start a new purchase flow
        // without its state being wiped afterwards; a repeated result then returns false.
        purchaseListener = null;
        purchaseRequestCode = -1;

        IabResult result;
        InAppPurchase purchase = null;
        // Cancel is checked before the data, so a cancelled result with no intent still reports
        // USER_CANCELED.
        if (resultCode == Activity.RESULT_CANCELED) {
            result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User cancelled.");
        } else if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "No data in the purchase result.");
        } else {
            int response = getResponseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
                // A service code that is not OK is passed on as it is. Otherwise the activity
                // result was not RESULT_OK, which maps to the generic error 6; for example,
                // resultCode RESULT_FIRST_USER with RESPONSE_CODE 0 reports 6.
                result = new IabResult(response != BILLING_RESPONSE_RESULT_OK ? response : BILLING_RESPONSE_RESULT_ERROR, "Purchase failed.");
            } else if (purchaseData == null) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data in the purchase result.");
            } else if (!verifyPurchase(purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Purchase signature verification failed.");
            } else {
                try {
                    purchase = new InAppPurchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
                }
            }
        }
        logDebug("purchase result: " + result.getMessage());
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Unbinds the billing service. The helper cannot be used afterwards.
     */
    public void dispose() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        purchaseListener = null;
    }

    /**
     * The "RESPONSE_CODE" of a service answer; a missing answer or code is a bad response.
     */
    private static int getResponseCode(Bundle bundle) {
        // A null bundle, or one without the key, gives -1002; for example, a buy-intent answer
        // missing RESPONSE_CODE counts as a bad response even though the service did answer.
        return bundle == null ? IABHELPER_BAD_RESPONSE : bundle.getInt("RESPONSE_CODE", IABHELPER_BAD_RESPONSE);
    }

    /**
     * True only if the data carries a signature that the app's public key verifies (SHA1withRSA,
     * both Base64). No key or no signature fails.
     */
    private boolean verifyPurchase(String data, String signature) {
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and parsed on every call; bad Base64, a non-RSA key or a
            // malformed signature all throw and end in false below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The signature covers the UTF-8 bytes of the JSON string exactly as received, so the
            // data must not be reformatted before this check.
            verifier.update(data.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("signature check failed: " + e);
            return false;
        }
    }
}
