/*
 * A Preference subclass offering the three usual constructors, each of which also keeps a
 * LayoutInflater built from the given context. Binding the view is left to the base Preference,
 * and getSpinner() returns the stored Spinner field as it stands.
 */
package com.dorvator.floatingcontrol.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Spinner;

public class SpinnerPreference extends Preference {
	private Spinner spinner;
	private LayoutInflater inflater;

	public SpinnerPreference(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
	}

	public SpinnerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
	}

	public SpinnerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflater = LayoutInflater.from(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
	}

	public Spinner getSpinner() {
		return spinner;
	}
}
