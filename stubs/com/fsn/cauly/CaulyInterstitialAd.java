// Stand-in for the Cauly ad SDK's full-screen ad: requestInterstitialAd posts onReceiveInterstitialAd;
// show() opens a plain dialog with the word "Ad" and calls onClosedInterstitialAd when it closes;
// cancel() drops a pending request and closes the dialog. No network.
package com.fsn.cauly;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;

public class CaulyInterstitialAd {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CaulyAdInfo adInfo;
	private CaulyInterstitialAdListener listener;
	private Activity activity;
	private AlertDialog dialog;
	private int request;

	public void setAdInfo(CaulyAdInfo adInfo) {
		this.adInfo = adInfo;
	}

	public void setInterstialAdListener(CaulyInterstitialAdListener listener) {
		this.listener = listener;
	}

	public void requestInterstitialAd(Activity activity) {
		this.activity = activity;
		final int current = ++request;
		handler.post(() -> {
			if (current == request && listener != null && adInfo != null) {
				listener.onReceiveInterstitialAd(this, true);
			}
		});
	}

	public void show() {
		if (activity == null || activity.isFinishing() || (dialog != null && dialog.isShowing())) {
			return;
		}
		dialog = new AlertDialog.Builder(activity)
				.setMessage("Ad")
				.setPositiveButton(android.R.string.ok, null)
				.create();
		dialog.setOnDismissListener(d -> {
			if (listener != null) {
				listener.onClosedInterstitialAd(this);
			}
		});
		dialog.show();
	}

	public void cancel() {
		request++;
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
