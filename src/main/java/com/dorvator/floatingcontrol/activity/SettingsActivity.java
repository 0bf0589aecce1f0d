/*
 * Declares an activity adding nothing to BaseActivity.
 */
package com.dorvator.floatingcontrol.activity;

public class SettingsActivity extends BaseActivity {
}
