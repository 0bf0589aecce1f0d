/*
 * Extends the integer seek bar dialog so that its key holds a float in AppPreferences instead of
 * an int. When the dialog view is built, it reloads the stored float, repositions the bar and
 * takes over as the bar's listener. With a ValueListener attached, each bar move becomes
 * floatValue through the listener, and a positive close writes that float. Without a listener,
 * floatValue keeps the value loaded when the dialog opened.
 */
package com.dorvator.floatingcontrol.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.manager.AppPreferences;

/**
 * Seek bar preference that stores a float value.
 */
public final class FloatSeekBarPreference extends SeekBarPreference implements SeekBar.OnSeekBarChangeListener {
	private final float defaultFloat;
	private float floatValue;

	public FloatSeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Falls back to 50 when android:defaultValue is absent. For example, 50 gives 0.5, which
		// is below 1, so the default stays 50, while 250 gives 2.5.
		float value = attrs.getAttributeFloatValue("http://schemas.android.com/apk/res/android", "defaultValue", 50f);
		// use the value divided by 100 when that is at least 1, else the raw value
		defaultFloat = value / 100 < 1.0f ? value : value / 100;
	}

	@Override
	protected final View onCreateDialogView() {
		View v = super.onCreateDialogView();
		// The parent has already set the bar from the int preference, so this replaces that with
		// the stored float.
		floatValue = AppPreferences.getInstance().getFloat(getKey(), defaultFloat);
		// Without a listener the float is truncated to a bar position, so 0.75 becomes 0.
		seekBar.setProgress(listener == null ? (int) floatValue : listener.getProgressFromValue(getKey(), floatValue));
		seekBar.setOnSeekBarChangeListener(this);
		if (listener != null) {
			listener.setValueTextViews(getKey(), (TextView) v.findViewById(R.id.min_value), (TextView) v.findViewById(R.id.max_value), descriptionView, currentValueView);
			if (descriptionView.getText().toString().isEmpty()) {
				descriptionView.setVisibility(View.GONE);
			} else {
				descriptionView.setVisibility(View.VISIBLE);
			}
		}
		return v;
	}

	@Override
	protected final void onDialogClosed(boolean positiveResult) {
		if (!positiveResult) {
			if (listener != null) {
				listener.onCanceled(getKey());
			}
			return;
		}
		if (shouldPersist()) {
			AppPreferences.getInstance().putFloat(getKey(), floatValue);
			if (listener != null) {
				listener.onValueSaved(getKey());
			}
		}
		String key = getKey();
		// With the key cleared, the parent's shouldPersist() check fails. It then neither writes
		// its int under this key nor reports a second save, but it still calls notifyChanged().
		// The key is restored afterwards.
		setKey(null);
		super.onDialogClosed(true);
		setKey(key);
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (listener != null) {
			floatValue = listener.getValueFromProgress(getKey(), progress);
			listener.onProgressChanged(getKey(), currentValueView, floatValue);
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekbar) {
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekbar) {
		if (listener != null) {
			listener.onProgressChangeFinished(getKey(), currentValueView, floatValue);
		}
	}
}
