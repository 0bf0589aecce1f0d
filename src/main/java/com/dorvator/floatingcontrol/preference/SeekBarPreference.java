/*
 * Shows an integer setting as a dialog with a seek bar, minimum and maximum labels, a
 * current-value label and an optional description, and stores the chosen value in AppPreferences
 * under the preference key. The bar itself runs from 0 to max minus min. With no ValueListener,
 * the bar position is the value. An attached listener converts between stored values and bar
 * positions, may rewrite the text views, and is told of moves, saves and cancels. The showing flag
 * tracks whether the dialog is open.
 */
package com.dorvator.floatingcontrol.preference;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.manager.AppPreferences;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	public interface ValueListener {
		public int getProgressFromValue(String key, float value);

		public float getValueFromProgress(String key, int progress);

		public void setValueTextViews(String key, TextView minValueTextView, TextView maxValueTextView, TextView descriptionTextView, TextView currentValueTextView);

		public void onValueSaved(String key);

		public void onProgressChanged(String key, TextView view, float newVal);

		public void onProgressChangeFinished(String key, TextView view, float newVal);

		public void onCanceled(String key);
	}

	protected SeekBar seekBar;
	protected TextView currentValueView;
	protected TextView descriptionView;
	protected final int defaultValue;
	protected final int minValue;
	protected final int maxValue;
	protected final String description;
	protected int progress;
	protected boolean showing = false;
	protected ValueListener listener;

	/**
	 * Reads the default, min and max values and the description from the
	 * XML attributes.
	 */
	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only index 0 of the styleable array is read, for the description. The numeric values
		// come from the raw attributes with defaults 50, 0 and 100.
		final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.com_dorvator_floatingcontrol);
		this.defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 50);
		this.minValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.dorvator.floatingcontrol", "minValue", 0);
		this.maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/com.dorvator.floatingcontrol", "maxValue", 100);
		description = styledAttrs.getString(0);
		styledAttrs.recycle();
	}

	@Override
	protected void showDialog(Bundle state) {
		// Set before the dialog is built, so isShowing() is already true while onCreateDialogView
		// runs.
		showing = true;
		super.showDialog(state);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		showing = false;
		super.onDismiss(dialog);
	}

	@Override
	protected View onCreateDialogView() {
		try {
			progress = AppPreferences.getInstance().getInt(getKey(), defaultValue);
		} catch (Exception e) {
			// Any exception while reading the stored int falls back to the XML default.
			progress = defaultValue;
		}
		View dialogView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.sub_layout_spinner, null);
		((TextView) dialogView.findViewById(R.id.min_value)).setText(Integer.toString(minValue));
		((TextView) dialogView.findViewById(R.id.max_value)).setText(Integer.toString(maxValue));
		descriptionView = (TextView) dialogView.findViewById(R.id.sub_layout_desc);
		if (!TextUtils.isEmpty(description)) {
			descriptionView.setText(description);
		}

		seekBar = (SeekBar) dialogView.findViewById(R.id.seek_bar);
		// The bar is zero-based. For min 10 and max 60 it spans 0 to 50, and the label adds min
		// back, so position 5 reads 15.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(listener == null ? progress : listener.getProgressFromValue(getKey(), progress));
		seekBar.setOnSeekBarChangeListener(this);
		currentValueView = (TextView) dialogView.findViewById(R.id.current_value);
		currentValueView.setText(Integer.toString(progress + minValue));
		if (this.listener != null) {
			this.listener.setValueTextViews(getKey(), (TextView) dialogView.findViewById(R.id.min_value), (TextView) dialogView.findViewById(R.id.max_value), descriptionView, currentValueView);
			// Visibility is only adjusted after a listener has had the chance to fill the
			// description view. With no listener, the view keeps its layout visibility.
			if (descriptionView.getText().toString().isEmpty()) {
				descriptionView.setVisibility(View.GONE);
			} else {
				descriptionView.setVisibility(View.VISIBLE);
			}
		}
		return dialogView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// The parent's handling runs first. A negative result only notifies the listener and
		// stores nothing.
		super.onDialogClosed(positiveResult);
		if (!positiveResult) {
			if (listener != null) {
				listener.onCanceled(getKey());
			}
			return;
		}
		if (shouldPersist()) {
			AppPreferences.getInstance().putInt(getKey(), progress);
			if (listener != null) {
				listener.onValueSaved(getKey());
			}
		}
		// Runs on every positive close, even when shouldPersist() was false and nothing was
		// written.
		notifyChanged();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int newProgress, boolean fromUser) {
		// The label shows bar position plus min even when a listener is set. The listener receives
		// this view and can rewrite it.
		currentValueView.setText(Integer.toString(newProgress + minValue));
		// progress holds the listener's value cast to int (without a listener, the bar position),
		// and that is what a positive close saves.
		progress = listener == null ? newProgress : (int) listener.getValueFromProgress(getKey(), newProgress);
		if (listener != null) {
			listener.onProgressChanged(getKey(), currentValueView, progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if (listener != null) {
			listener.onProgressChangeFinished(getKey(), currentValueView, progress);
		}
	}

	/**
	 * The initial bar position and the text views follow whichever listener is attached when the
	 * dialog view is built. Later moves consult the listener current at that time.
	 */
	public void setOnSeekBarPreferenceChangedListener(ValueListener listener) {
		this.listener = listener;
	}

	public void setProgress(float progress) {
		// Has effect only after the dialog view has been created. With a listener, the value is
		// mapped to a bar position through it.
		if (seekBar != null) {
			seekBar.setProgress(listener == null ? (int) ((getMinProgress() + getMaxProgress()) / 2f) : listener.getProgressFromValue(getKey(), progress));
		}
	}

	public boolean isShowing() {
		return showing;
	}

	public int getMaxProgress() {
		return maxValue;
	}

	public int getMinProgress() {
		return minValue;
	}
}
