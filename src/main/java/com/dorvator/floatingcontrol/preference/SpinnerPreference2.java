/*
 * A Preference subclass offering the three usual constructors, each of which also keeps a
 * LayoutInflater created from the given context. View binding is passed straight to the base
 * Preference with nothing added.
 */
package com.dorvator.floatingcontrol.preference;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

public class SpinnerPreference2 extends Preference {
	private LayoutInflater inflater;

	public SpinnerPreference2(Context context) {
		super(context);
		inflater = LayoutInflater.from(context);
	}

	public SpinnerPreference2(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
	}

	public SpinnerPreference2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflater = LayoutInflater.from(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
	}
}
