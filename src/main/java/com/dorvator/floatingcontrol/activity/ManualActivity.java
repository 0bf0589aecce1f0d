/*
 * Shows the in-app manual with a banner. When the manual is opened automatically, it runs a
 * subscription grace check each time it pauses. The "first" extra, or setAutoLaunched, marks that
 * automatic case, which decides finishOnPause in onResume, whether onPause starts the check, and
 * where back leads. The check reads up to three cloud values in sequence: a paid value, its _grace
 * date, then another paid value read as milliseconds. It ends by having GraceManager show a
 * subscription dialog, a grace-over dialog or a notification, or suppress the dialog.
 */
package com.dorvator.floatingcontrol.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ScrollView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.activity.preference.SsyPreferenceActivity;
import com.dorvator.floatingcontrol.manager.AppPreferences;
import com.dorvator.floatingcontrol.manager.CloudPrefManager;
import com.dorvator.floatingcontrol.manager.FolderManager;
import com.dorvator.floatingcontrol.manager.GraceManager;
import com.dorvator.floatingcontrol.manager.ServiceManager;
import com.dorvator.floatingcontrol.utils.IntentUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.NotificationHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ManualActivity extends BaseActivity {

    /**
     * False unless the "first" extra is true or setAutoLaunched changes it.
     */
    private boolean autoLaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitledContent(R.layout.layout_manual, getString(R.string.label_manual));
        if (getIntent() != null) {
            autoLaunched = getIntent().getBooleanExtra("first", false);
        }
        hideButtons();
        ScrollView svManual = (ScrollView) findViewById(R.id.manuals_sv);
        setBannerView(svManual, false);
        updateAdLayout();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Recomputed on every resume: true for a manual opened by hand, false for an auto-launched
        // one, which sets it true only on back.
        finishOnPause = !autoLaunched;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause of an auto-launched manual while subscriptions are enabled, so
        // leaving and returning repeats the whole cloud check.
        if (autoLaunched && AppConstants.USE_SUBSCRIPTION) {
            String prefPaidSpecificUrl = CloudPrefManager.getInstance().getPrefPaidSpecificUrl(1);
            CloudPrefManager.getInstance().readJsonFromUrl(prefPaidSpecificUrl, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    long value = dataSnapshot.getValue() == null ? 0 : dataSnapshot.getValue(long.class).longValue();
                    // A non-zero value at index 1 ends the check with the dialog suppressed. Only
                    // zero, or a missing value read as 0, goes on to the grace date.
                    if (value == 0) {
                        // The grace entry sits beside the paid entry under the same URL with a
                        // _grace suffix.
                        String prefGraceUrl = prefPaidSpecificUrl + "_grace";
                        CloudPrefManager.getInstance().readJsonFromUrl(prefGraceUrl, new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                String graceDate = dataSnapshot.getValue() == null ? "" : dataSnapshot.getValue(String.class);
                                // With no grace date stored, one is derived from the value at
                                // index 0.
                                if (TextUtils.isEmpty(graceDate)) {

                                    String prefPaid6MonUrl = CloudPrefManager.getInstance().getPrefPaidSpecificUrl(0);
                                    CloudPrefManager.getInstance().readJsonFromUrl(prefPaid6MonUrl, new ValueEventListener() {
                                        @Override
                                        public void onDataChange(DataSnapshot dataSnapshot) {
                                            long value = dataSnapshot.getValue() == null ? 0 : dataSnapshot.getValue(long.class).longValue();
                                            // A value of 0, or rows already flagged as paid,
                                            // suppresses the dialog instead.
                                            if (value != 0 && !AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_ROWS)) {
                                                // calculate grace period from how long ago the value was stored
                                                Calendar valueCal = Calendar.getInstance();
                                                // The stored value is taken as epoch milliseconds.
                                                valueCal.setTimeInMillis(value);
                                                Calendar comeOner = Calendar.getInstance();
                                                comeOner.add(Calendar.YEAR, -1);
                                                Calendar comeSixMonth = Calendar.getInstance();
                                                comeSixMonth.add(Calendar.MONTH, -6);
                                                Calendar comeTwoMonth = Calendar.getInstance();
                                                comeTwoMonth.add(Calendar.MONTH, -2);
                                                SimpleDateFormat transFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                                                // Older than one year gives grace 30 and a date of
                                                // now. Six to twelve months gives now plus 30 days
                                                // and grace 60; two to six months gives now plus 60
                                                // and grace 90; under two months gives now plus 90
                                                // and grace 120. So a value from three months ago
                                                // saves a date 60 days ahead and passes 90 to the
                                                // dialog.
                                                int gracePeriod = 120;
                                                Calendar tempCal = Calendar.getInstance();
                                                if (valueCal.before(comeOner)) {
                                                    gracePeriod = 30;
                                                } else if (valueCal.before(comeSixMonth)) {
                                                    tempCal.add(Calendar.DATE, 30);
                                                    gracePeriod = 60;
                                                } else if (valueCal.before(comeTwoMonth)) {
                                                    tempCal.add(Calendar.DATE, 60);
                                                    gracePeriod = 90;
                                                } else {
                                                    tempCal.add(Calendar.DATE, 90);
                                                }
                                                String updatedDate = transFormat.format(tempCal.getTime());
                                                // Passes true, unlike the stored-date branch below,
                                                // which passes false.
                                                GraceManager.getInstance().saveInitialDate(updatedDate, true);
                                                if (GraceManager.getInstance().shouldShowNotiDialog()) {
                                                    GraceManager.getInstance().showSubscriptionNotificationDialog(gracePeriod);
                                                }
                                            } else {
                                                GraceManager.getInstance().setShowNotiDialog(false);
                                            }
                                        }

                                        @Override
                                        public void onCancelled(DatabaseError databaseError) {
                                            if (databaseError != null) {
                                                LogUtils.error(databaseError.toException());
                                            }
                                            GraceManager.getInstance().setShowNotiDialog(false);
                                        }
                                    }, false);

                                } else {
                                    try {
                                        // An existing grace date expires 30 days after it. A
                                        // string not matching yyyyMMdd_HHmmss makes parse throw,
                                        // and the catch suppresses the dialog.
                                        SimpleDateFormat transFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
                                        Date parsedDate = transFormat.parse(graceDate);
                                        Calendar tempCal = Calendar.getInstance();
                                        tempCal.setTime(parsedDate);
                                        tempCal.add(Calendar.DATE, 30);
                                        Calendar nowCal = Calendar.getInstance();
                                        if (tempCal.before(nowCal)) {
                                            GraceManager.getInstance().setShowNotiDialog(false);
                                            GraceManager.getInstance().showGraceOverDialog();
                                        } else {
                                            GraceManager.getInstance().saveInitialDate(graceDate, false);
                                            long diff = tempCal.getTimeInMillis() - nowCal.getTimeInMillis();
                                            // remaining days of the grace period
                                            int temp = (int) TimeUnit.MILLISECONDS.toDays(diff);
                                            if (GraceManager.getInstance().shouldShowNotiDialog()) {
                                                // grace dialog
                                                GraceManager.getInstance().showSubscriptionNotificationDialog(temp);
                                            } else {
                                                // Without a pending dialog, a one-shot notification
                                                // is posted through the running service instead.
                                                NotificationHelper.showGraceOneshotNotification(ServiceManager.getInstance().getService());
                                            }
                                        }
                                    } catch (Exception e) {
                                        LogUtils.error(e);
                                        GraceManager.getInstance().setShowNotiDialog(false);
                                    }
                                }
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                                if (databaseError != null) {
                                    LogUtils.error(databaseError.toException());
                                }
                                // Any failed read along the chain ends with the dialog suppressed.
                                GraceManager.getInstance().setShowNotiDialog(false);
                            }
                        });
                    } else {
                        GraceManager.getInstance().setShowNotiDialog(false);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    if (databaseError != null) {
                        LogUtils.error(databaseError.toException());
                    }
                    GraceManager.getInstance().setShowNotiDialog(false);
                }
            }, false);
        }
    }

    @Override
    public void onBackPressed() {
        // Back takes the default path when FolderManager.shouldFinishInvisible() is true.
        // Otherwise a manually opened manual goes to SsyPreferenceActivity without finishing
        // itself, and an auto-launched one finishes.
        if (FolderManager.getInstance().shouldFinishInvisible()) {
            super.onBackPressed();
        } else if (!autoLaunched) {
            Intent intent = new Intent(this, SsyPreferenceActivity.class);
            IntentUtils.addFlagForSingleActivity(intent);
            IntentUtils.launchIntentWithFlags(this, intent, false);
        } else {
            // Sets finishOnPause for the auto-launched manual before the default back handling
            // runs.
            finishOnPause = true;
            super.onBackPressed();
        }
    }

    /**
     * Overrides the "first" extra; takes effect at the next onResume, onPause or back press.
     */
    public void setAutoLaunched(boolean autoLaunched) {
        this.autoLaunched = autoLaunched;
    }
}
