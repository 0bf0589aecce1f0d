// Stand-in for the Cauly ad SDK's banner: a plain placeholder box with the word "Ad". Each time it is
// attached to a window, and on reload(), it tells its listener an ad arrived (posted, as a network
// answer would be). No network.
package com.fsn.cauly;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.TextView;

public class CaulyAdView extends TextView {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CaulyAdInfo adInfo;
	private CaulyAdViewListener listener;

	public CaulyAdView(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.rgb(0xFF, 0xD5, 0x4F));
		setHeight((int) (50 * context.getResources().getDisplayMetrics().density));
	}

	public void setAdInfo(CaulyAdInfo adInfo) {
		this.adInfo = adInfo;
	}

	public void setAdViewListener(CaulyAdViewListener listener) {
		this.listener = listener;
	}

	public void reload() {
		handler.post(() -> {
			if (listener != null && adInfo != null) {
				listener.onReceiveAd(this, true);
			}
		});
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		reload();
	}
}
