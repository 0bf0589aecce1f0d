package com.dorvator.floatingcontrol.manager;

import android.app.Activity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dorvator.floatingcontrol.activity.BaseActivity;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.inapp.InAppPurchase;

/**
 * Decides an item's paid flag from a remote value stored at a per-item URL, and is used by
 * BillingManager when CloudPrefManager supplies that URL. onDataChange combines the local purchase
 * check with the stored number, saves the flag and removes the ad layout or the initialDate
 * preference. It then writes a purchase time back to the URL. onCancelled falls back to the local
 * check alone, matching what BillingManager does when there is no URL.
 */
final class PaidStatusListener implements ValueEventListener {

    /**
     * notPurchased receives BillingManager's isCancelledItem, which is true for a null purchase or
     * a non-zero purchase state; isValid receives its payload check.
     */
    final boolean notPurchased;
    final boolean isValid;
    final boolean isAd;
    final String url;
    final InAppPurchase purchase;

    PaidStatusListener(boolean notPurchased, boolean isValid, boolean isAd, String url, InAppPurchase purchase) {
        this.notPurchased = notPurchased;
        this.isValid = isValid;
        this.isAd = isAd;
        this.url = url;
        this.purchase = purchase;
    }

    /**
     * A missing value reads as 0. Example: a valid, uncancelled local purchase with remote value 0
     * gives paid, and the URL is then set to the purchase time. With no valid local purchase, 0 is
     * written instead.
     */
    @Override
    public final void onDataChange(DataSnapshot snapshot) {
        // Get user value
        long isPaidedValue = snapshot.getValue() == null ? 0 : snapshot.getValue(long.class);

        // a stored value of -20130130 counts as paid and is never overwritten
        boolean isPaidedUser = (!notPurchased && isValid) || (isPaidedValue > 0) || (isPaidedValue == -20130130L);

        AppPreferences.getInstance().putBoolean(isAd ? AppPreferences.KEY_ETC_PAID_AD : AppPreferences.KEY_ETC_PAID_ROWS, isPaidedUser);

        if(isAd && isPaidedUser) {
            Activity baseActivity = ActivityManager2.getInstance().getRunningForegroundActivity();
            if(baseActivity != null) {
                ((BaseActivity)baseActivity).removeAdLayout();
            }
        }

        // The purchase time is used only for a valid, uncancelled local purchase, so purchase is
        // dereferenced only in that case.
        if(isPaidedValue != -20130130L) CloudPrefManager.getInstance().setValueToUrl(url, (isValid && !notPurchased ? purchase.getPurchaseTime() : 0L));

        // For a paid rows item, the entry at the rows URL plus "_grace" is set to an empty string.
        if(!isAd && isPaidedUser) {
            AppPreferences.getInstance().removeKey("initialDate");
            String gracePeriodKey = CloudPrefManager.getInstance().getPrefPaidSpecificUrl(1);
            if(gracePeriodKey != null) CloudPrefManager.getInstance().setValueToUrl(gracePeriodKey + "_grace", "");
        }

    }

    /**
     * Uses only the local check, the same way BillingManager does when no URL is configured.
     */
    @Override
    public final void onCancelled(DatabaseError error) {

        if(error != null) {
            LogUtils.error(error.toException());
        }

        AppPreferences.getInstance().putBoolean(isAd ? AppPreferences.KEY_ETC_PAID_AD : AppPreferences.KEY_ETC_PAID_ROWS, (isValid && !notPurchased ? true : false));
        if(isValid && !notPurchased) {
            if(!isAd) {
                AppPreferences.getInstance().removeKey("initialDate");
            } else {
                Activity baseActivity = ActivityManager2.getInstance().getRunningForegroundActivity();
                if(baseActivity != null) {
                    ((BaseActivity)baseActivity).removeAdLayout();
                }
            }
        }
    }
}
