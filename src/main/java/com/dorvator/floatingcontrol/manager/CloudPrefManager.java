package com.dorvator.floatingcontrol.manager;

import android.app.PendingIntent;
import android.app.Service;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dorvator.floatingcontrol.R;
import com.dorvator.floatingcontrol.AppConstants;
import com.dorvator.floatingcontrol.activity.BaseActivity;
import com.dorvator.floatingcontrol.application.MainApplication;
import com.dorvator.floatingcontrol.service.SsyFirebaseInstanceIdService;
import com.dorvator.floatingcontrol.utils.FileUtils;
import com.dorvator.floatingcontrol.utils.IntentUtils;
import com.dorvator.floatingcontrol.utils.LogUtils;
import com.dorvator.floatingcontrol.utils.NetworkUtils;
import com.dorvator.floatingcontrol.utils.NotificationHelper;
import com.dorvator.floatingcontrol.utils.ToastUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public final class CloudPrefManager implements ValueEventListener {
    private static CloudPrefManager instance = null;
    private static FirebaseDatabase database;
    private static DatabaseReference purchaseRef;
    private static DatabaseReference inappRef;
    private static DatabaseReference graceRef;
    private static DatabaseReference checkRef;
    private static DatabaseReference prefRef;
    private static Service service;

    public interface PrefFetchCallback {
        public void onPrefFetched(ArrayList<String> keys);
    }

    public interface MigrationCallback {
        public void onFinished(boolean result);
    }

    public void cleanUp(boolean removeValue) {

    }

    public void initialize(Service service) {
        this.service = service;
    }

    public String getNewPaidUrl() {
        return "https://YOUR_PROJECT_ID.firebaseio.com/purchase_state/";
    }

    public String getCheckUrl() {
        return "https://YOUR_PROJECT_ID.firebaseio.com/check/";
    }

    public String getNewPrefUrl() {
        String uuid = AuthManager.getInstance().getUserUUID();
        if(uuid != null) {
            return "https://YOUR_PROJECT_ID.firebaseio.com/preference/" + uuid + "/";
        }
        return null;
    }

    public String getPrefUrl() {
        if(getUserUidUrl() != null) {
            return getUserUidUrl() + "preference/";
        }
        return null;
    }

    public String getPrefDefaultUrl() {
        if(getPrefUrl() != null) {
            return getPrefUrl() + "default/";
        }
        return null;
    }

    public String getPrefPaidUrl() {
        String uuid = AuthManager.getInstance().getUserUUID();
        if(uuid != null) {
            return "https://YOUR_PROJECT_ID.firebaseio.com/purchase_state/" + uuid + "/";
        }
        return null;
    }

    public String getPrefCamUrl() {
        return "https://YOUR_PROJECT_ID.firebaseio.com/db_su/";
    }

    public String getPrefPaidSpecificUrl(int specificType) {
        String uuid = AuthManager.getInstance().getUserUUID();
        if(uuid != null) {
            String purchaseUrl = getPrefPaidUrl();
            switch (specificType) {
                case 0:
                    purchaseUrl += MainApplication.getContext().getResources().getString(R.string.appstore_inapp_1);
                    break;
                case 1:
                    purchaseUrl += MainApplication.getContext().getResources().getString(R.string.appstore_inapp_2);
                    break;
                case 2:
                    purchaseUrl += MainApplication.getContext().getResources().getString(R.string.appstore_inapp_2) + "_grace";
                    break;
                default:
                    purchaseUrl = null;
            }
            return purchaseUrl;
        }
        return null;
    }

    public String getPrefSpecificUrl(String keyName) {
        if (getNewPrefUrl() != null && !TextUtils.isEmpty(keyName)) {
            String prefUrl = getNewPrefUrl();
            String modelValue = getSanitizedModel();
            if(GraceManager.getInstance().isValidFormat("yyyyMMdd_HHmmss", keyName)) { // backup
                prefUrl += "auto/" + modelValue + "/";
            } else if(keyName.equals("_daily")) {
                prefUrl += "daily/" + modelValue + "/";
            } else {
                prefUrl += "_user/" + modelValue + "/"; // user define name
            }
            return prefUrl;
        }
        return null;
    }

    public String getUserUidUrl() {
        String uuid = AuthManager.getInstance().getUserUUID();
        if(uuid != null) {
            return "https://YOUR_PROJECT_ID.firebaseio.com/users/uid/" + uuid + "/";
        }
        return null;
    }

    public String getLogInStatusUrl() {
        String uuid = AuthManager.getInstance().getUserUUID();
        if(uuid != null) {
            return "https://YOUR_PROJECT_ID.firebaseio.com/login_status/" + uuid + "/";
        }
        return null;
    }

    public String getTokenDefaultUrl() {
        String uuid = AuthManager.getInstance().getUserUUID();
        if(uuid != null) {
            return "https://YOUR_PROJECT_ID.firebaseio.com/user_token/" + uuid + "/" + getSanitizedModel() + "/";
        }
        return null;
    }

    public String getLastActiveDateUrl() {
        String uuid = AuthManager.getInstance().getUserUUID();
        if(uuid != null) {
            return "https://YOUR_PROJECT_ID.firebaseio.com/last_active/" + uuid + "/";
        }
        return null;
    }

    public CloudPrefManager() {
        database = FirebaseDatabase.getInstance();
        database.goOnline();
        if(getUserUidUrl() != null) {
            String old = getUserUidUrl() + "user_token/";
            readJsonFromUrl(old, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    String to = getTokenDefaultUrl();
                    if(dataSnapshot.getValue() != null) {
                        setValueToUrl(to, dataSnapshot.getValue(String.class));
                    }
                    removeValue(old);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            });
        }
    }

    public void setDbLink() {
        if(NetworkUtils.isNetworkAvailable()) {
            String purchaseUrl = getPrefPaidSpecificUrl(0);
            String inappUrl = getPrefPaidSpecificUrl(1);
            if(purchaseUrl != null) {
                try {
                    purchaseRef = database.getReferenceFromUrl(purchaseUrl);
                    inappRef = database.getReferenceFromUrl(inappUrl);
                    graceRef = database.getReferenceFromUrl(inappUrl + "_grace");
                    checkRef = database.getReferenceFromUrl(getCheckUrl());

                    purchaseRef.addValueEventListener(this);
                    inappRef.addValueEventListener(this);
                    graceRef.addValueEventListener(this);
                    checkRef.addValueEventListener(this);
                } catch (Exception e) {
                    LogUtils.error(e);
                }
            }
        }
    }

    public static CloudPrefManager getInstance() {
        if(instance == null) {
            instance = new CloudPrefManager();
        }
        return instance;
    }

    public void cleanup() {
        if(purchaseRef != null) {
            purchaseRef.removeEventListener(this);
        }
        if(inappRef != null) {
            inappRef.removeEventListener(this);
        }
        if(graceRef != null) {
            graceRef.removeEventListener(this);
        }
        if(checkRef != null) {
            checkRef.removeEventListener(this);
        }
        purchaseRef = null;
        inappRef = null;
        graceRef = null;
        checkRef = null;
        prefRef = null;
        if(database != null) {
            try {
                database.goOffline();
            } catch (Exception e) {

            }
        }
        database = null;
        instance = null;
    }

    public void uploadGraceDate(String stringDate) {
        if(NetworkUtils.isNetworkAvailable()) {
            if (graceRef == null) {
                setDbLink();
            }
            if (graceRef != null) {
                graceRef.setValue(stringDate);
            }
        }
    }

    public void readJsonFromUrl(final String databaseUrl, final ValueEventListener valueEventListener) {
        readJsonFromUrl(databaseUrl, valueEventListener, true);
    }

    public void readJsonFromUrl(final String databaseUrl, final ValueEventListener valueEventListener, boolean showToast) {
        if(NetworkUtils.isNetworkAvailable()) {
            DatabaseReference myRef = database.getReferenceFromUrl(databaseUrl);
            myRef.addListenerForSingleValueEvent(valueEventListener);
        } else {
            if(showToast) {
                NetworkUtils.showNetworkToast();
            }
            if(valueEventListener != null) {
                valueEventListener.onCancelled(null);
            }
        }
    }

    public void setValueToUrl(String databaseUrl, Object value) {
        if(NetworkUtils.isNetworkAvailable()) {
            DatabaseReference myRef = database.getReferenceFromUrl(databaseUrl);
            myRef.setValue(value);
        }
    }

    public void removeValue(String databaseUrl) {
        removeValue(databaseUrl, null);
    }

    public void removeValue(String databaseUrl, DatabaseReference.CompletionListener completionListener) {
        if(NetworkUtils.isNetworkAvailable() && database != null) {
            DatabaseReference myRef = database.getReferenceFromUrl(databaseUrl);
            if(myRef != null) {
                if (completionListener == null) {
                    myRef.removeValue();
                } else {
                    myRef.removeValue(completionListener);
                }
            }
        }
    }

    public void sendTokenValue(final String token) {
        if(NetworkUtils.isNetworkAvailable()) {
            String defaultUrl = getTokenDefaultUrl();
            LogUtils.error("tokeu : " + defaultUrl);
            if (defaultUrl != null) {
                final ValueEventListener valueEventListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        LogUtils.error("avlue : " + dataSnapshot.getValue());
                        if (dataSnapshot.getValue() == null || !token.equals(dataSnapshot.getValue(String.class))) {
                            dataSnapshot.getRef().setValue(token);
                        }
                        SsyFirebaseInstanceIdService.setTokenId(null);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        SsyFirebaseInstanceIdService.setTokenId(null);
                    }
                };
                readJsonFromUrl(defaultUrl, valueEventListener);
            } else {
                SsyFirebaseInstanceIdService.setTokenId(null);
            }
        }
    }

    public String getPrefUrlFromKey(String originKeyName) {
        String keyName = originKeyName;
        if(keyName.startsWith("_backup_")) {
            keyName = keyName.substring(8);
        }
        String url = getPrefSpecificUrl(keyName);
        if (url != null) {
            return url + keyName;
        }
        return null;
    }

    public void downloadPreference(final String originKeyName, final ValueEventListener valueEventListener) {
        if(TextUtils.isEmpty(originKeyName)) {
            valueEventListener.onCancelled(null);
            return;
        }
        if(NetworkUtils.isNetworkAvailable()) {
            if(AuthManager.getInstance().getUserUUID() != null) {
                String keyName = originKeyName;
                String url = getPrefSpecificUrl(keyName) + keyName;
                prefRef = database.getReferenceFromUrl(url);
                prefRef.addListenerForSingleValueEvent(valueEventListener);
            } else {
                valueEventListener.onCancelled(null);
            }
        } else {
            NetworkUtils.showNetworkToast();
            valueEventListener.onCancelled(null);
        }
    }

    public void uploadPreferences(String backupKeyName, BaseActivity.PreferenceSyncCallback callback) {
        if(NetworkUtils.isNetworkAvailable()) {
            if (AuthManager.getInstance().getUserUUID() != null) {
                String keyName = null;
                if(!TextUtils.isEmpty(backupKeyName)) {
                    String date = "";
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    calendar.add(Calendar.DAY_OF_MONTH, -1);
                    if(backupKeyName.equals("_daily")) {
                        date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(calendar.getTime());
                    } else {
                        date = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(Calendar.getInstance().getTime());
                    }

                    keyName = backupKeyName + "_" + date;
                } else {
                    keyName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Calendar.getInstance().getTime());
                }

                String url = getPrefSpecificUrl(keyName) + keyName;

                String value = AppPreferences.getInstance().createJSONfromPreference();
                if (value != null) {
                    final String encodedValue = EncryptionManager.getInstance().getEncodedString(value);
                    if (encodedValue != null) {
                        try {
                            prefRef = database.getReferenceFromUrl(url);
                            prefRef.setValue(encodedValue);
                        } catch (Exception e) {
                            LogUtils.error(e);
                            // A name the database refuses stores nothing: the export failed.
                            if (callback != null) {
                                callback.onExport(false);
                            }
                            return;
                        }
                    }
                }
            }

            fetchAllPrefs(false, new PrefFetchCallback() {
                @Override
                public void onPrefFetched(ArrayList<String> keys) {
                    if(callback != null) {
                        callback.onExport(keys != null);
                    }
                }
            });
        } else {
            if(!TextUtils.isEmpty(backupKeyName)) {
                NetworkUtils.showNetworkToast();
                if(callback != null) {
                    callback.onExport(false);
                }
            }
        }
    }

    public void wakeup() {
        if(NetworkUtils.isNetworkAvailable() && database != null) {
            database.goOnline();
        }
    }

    public void fetchAllPrefs(final boolean showToast, final PrefFetchCallback callback) {
        fetchAllPrefs(showToast, null, callback);
    }

    public void fetchAllPrefs(final boolean showToast, String url, final PrefFetchCallback callback) {
        if (NetworkUtils.isNetworkAvailable()) {
            if(TextUtils.isEmpty(url)) {
                url = getInstance().getNewPrefUrl();
            }
            if (url != null) {
                getInstance().readJsonFromUrl(url, new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        ArrayList<String> keys = getInstance().getAllPrefKeys(dataSnapshot, null);
                        keys = checkServerPrefCount(keys);
                        if(callback != null) {
                            callback.onPrefFetched(keys);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        if(databaseError != null) {
                            LogUtils.error(databaseError.toException());
                        }
                        if(callback != null) {
                            callback.onPrefFetched(null);
                        }
                    }
                });
                return;
            }
        }
        if(showToast) {
            NetworkUtils.showNetworkToast();
        }
        if(callback != null) {
            callback.onPrefFetched(null);
        }
    }



    public ArrayList<String> sortUserPref(ArrayList<String> keys) {
        Collections.sort(keys, new Comparator<String>() {

            @Override
            public int compare(String o1, String o2) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());

                if(o1.startsWith("_backup_")) {
                    if(!o2.startsWith("_backup_")) {
                        return 1;
                    }
                    o1 = o1.substring(8);
                    o2 = o2.substring(8);
                    try {
                        return dateTimeFormat.parse(o1).before(dateTimeFormat.parse(o2)) ? 1 : -1;
                    } catch (Exception e) {
                        LogUtils.error(e);
                        return 0;
                    }
                } else if (o1.startsWith("_daily")) {
                    if(o2.startsWith("_backup_")) {
                        return -1;
                    } else if (!o2.startsWith("_daily")) {
                        return  1;
                    }
                    o1 = o1.substring(7);
                    o2 = o2.substring(7);
                    try {
                        return dateFormat.parse(o1).before(dateFormat.parse(o2)) ? 1 : -1;
                    } catch (Exception e) {
                        LogUtils.error(e);
                        return 0;
                    }
                } else if (o2.startsWith("_backup_") || o2.startsWith("_daily")){
                    return -1;
                }

                String lastPart1 = o1.substring(o1.lastIndexOf("_") + 1);
                String header1 = o1.substring(0, o1.lastIndexOf("_"));

                String header2 = o2.substring(0, o2.lastIndexOf("_"));
                String lastPart2 = o2.substring(o2.lastIndexOf("_") + 1);

                if (GraceManager.getInstance().isValidFormat("HHmmss", lastPart1)) {
                    String dateTime1 = header1.substring(header1.lastIndexOf("_") + 1) + lastPart1;
                    if (GraceManager.getInstance().isValidFormat("HHmmss", lastPart2)) {
                        String dateTime2 = header2.substring(header2.lastIndexOf("_") + 1) + lastPart2;

                        try {
                            Date date1 = dateTimeFormat.parse(dateTime1);
                            Date date2 = dateTimeFormat.parse(dateTime2);

                            if (date1.equals(date2)) {
                                String name1 = o1.substring(0, o1.indexOf("_"));
                                String name2 = o2.substring(0, o2.indexOf("_"));
                                return name1.compareTo(name2);
                            } else {
                                return date1.before(date2) ? 1 : -1;
                            }
                        } catch (Exception e) {
                            LogUtils.error(e);
                            return 0;
                        }
                    } else { // compare for obsolete type
                        try {
                            Date date1 = dateTimeFormat.parse(dateTime1);
                            Date date2 = dateFormat.parse(lastPart2);

                            if (date1.equals(date2)) {
                                String name1 = o1.substring(0, o1.indexOf("_"));
                                String name2 = o2.substring(0, o2.indexOf("_"));
                                return name1.compareTo(name2);
                            } else {
                                return date1.before(date2) ? 1 : -1;
                            }
                        } catch (Exception e) {
                            LogUtils.error(e);
                            return 0;
                        }
                    }
                } else {
                    if (GraceManager.getInstance().isValidFormat("HHmmss", lastPart2)) { // compare for obsolete type
                        String dateTime2 = header2.substring(header2.lastIndexOf("_") + 1) + lastPart2;

                        try {
                            Date date1 = dateFormat.parse(lastPart1);
                            Date date2 = dateTimeFormat.parse(dateTime2);

                            if (date1.equals(date2)) {
                                String name1 = o1.substring(0, o1.indexOf("_"));
                                String name2 = o2.substring(0, o2.indexOf("_"));
                                return name1.compareTo(name2);
                            } else {
                                return date1.before(date2) ? 1 : -1;
                            }
                        } catch (Exception e) {
                            LogUtils.error(e);
                            return 0;
                        }
                    } else {
                        try {
                            Date date1 = dateFormat.parse(lastPart1);
                            Date date2 = dateFormat.parse(lastPart2);

                            if (date1.equals(date2)) {
                                String name1 = o1.substring(0, o1.indexOf("_"));
                                String name2 = o2.substring(0, o2.indexOf("_"));
                                return name1.compareTo(name2);
                            } else {
                                return date1.before(date2) ? 1 : -1;
                            }
                        } catch (Exception e) {
                            LogUtils.error(e);
                            return 0;
                        }
                    }
                }
            }
        });
        return  keys;
    }

    public ArrayList<String> checkServerPrefCount(ArrayList<String> keys) {
        if(keys != null && !keys.isEmpty()) {
            keys = sortUserPref(keys);

            int dailyStart = -1;
            int backupstart = -1;
            for(int i = 0; i < keys.size(); i++) {
                String keyName = keys.get(i);
                if (dailyStart == -1 && keyName.startsWith("_daily")) {
                    dailyStart = i;
                } else if(keys.get(i).startsWith("_backup_")) {
                    backupstart = i;
                    break;
                }
            }
            // An absent group starts where the next one does, so it counts 0 entries.
            if (backupstart == -1) {
                backupstart = keys.size();
            }
            if (dailyStart == -1) {
                dailyStart = backupstart;
            }
            int dailyCount = backupstart - dailyStart;
            int backupCount = keys.size() - backupstart;

            final ArrayList<String> removed = new ArrayList<>();
            int dailyRemoveCount = dailyStart - 20;
            int backupRemoveCount = backupCount - 10;

            if(dailyStart > 20) {
                for (int i = 0; i < dailyRemoveCount; i++) {
                    removed.add(keys.remove(20));
                }
                dailyStart = 20;
            }

            if (dailyCount > 7) {
                for (int i = 0; i < dailyCount - 7; i++) {
                    removed.add(keys.remove(7 + dailyStart));
                }
            }

            if (backupCount > 10) {
                for (int i = 0; i < backupRemoveCount; i++) {
                    String keyName = keys.remove(keys.size() - 1).replace("_backup_", "");
                    removed.add(keyName);
                }
            }

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < removed.size(); i++) {
                        String s = removed.get(i);
                        String url = getInstance().getPrefUrlFromKey(s);
                        if (url != null) {
                            getInstance().removeValue(url);
                        }
                    }
                }
            });
            thread.start();
        }
        return keys;
    }

    public Map<String, Object> getAllPrefKeyValues(DataSnapshot dataSnapshot) {
        Map<String, Object> values = new HashMap<>();
        if(NetworkUtils.isNetworkAvailable()) {
            if (dataSnapshot.getChildrenCount() > 0) {
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    Map<String, Object> childKeys = getAllPrefKeyValues(child);
                    if (!childKeys.isEmpty()) {
                        Map<String, Object> tempMap = new HashMap<>();
                        tempMap.putAll(values);
                        tempMap.putAll(childKeys);
                        values = tempMap;
                    }
                }
            } else {
                values.put(dataSnapshot.getKey(), dataSnapshot.getValue());
            }
        }
        return values;
    }

    public ArrayList<String> getAllPrefKeys(DataSnapshot dataSnapshot, String parentName) {
        ArrayList<String> keyList = new ArrayList<>();
        if(NetworkUtils.isNetworkAvailable()) {
            String model = getSanitizedModel();
            if (dataSnapshot.getChildrenCount() > 0) { //including model node or preference node
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    ArrayList<String> childKeys = getAllPrefKeys(child, dataSnapshot.getKey());
                    if (!childKeys.isEmpty()) {
                        childKeys.removeAll(keyList);
                        keyList.addAll(childKeys);
                    }
                }
            } else {
                if (model.equals(parentName)) { //for old code structure
                    if (GraceManager.getInstance().isValidFormat("yyyyMMdd_HHmmss", dataSnapshot.getKey())) { // backup
                        keyList.add("_backup_" + dataSnapshot.getKey());
                    } else {
                        keyList.add(dataSnapshot.getKey());
                    }
                } else {
                    if (!TextUtils.isEmpty(dataSnapshot.getKey())) {
                        if (("auto/".equals(parentName) || "_user/".equals(parentName) || "daily/".equals(parentName)) && dataSnapshot.getRef() != null) {
                            dataSnapshot.getRef().removeValue();
                        }
                    }
                }
            }
        }
        return keyList;
    }

    public void updateActiveDate() {
        final String url = getLastActiveDateUrl();
        final String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());
        if(!TextUtils.isEmpty(url)) {
            getInstance().readJsonFromUrl(url, new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if(dataSnapshot.getValue() == null || !today.equals(dataSnapshot.getValue(String.class))) {
                        getInstance().setValueToUrl(url, today);
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    getInstance().setValueToUrl(url, today);
                }
            }, false);
        }
    }

    public void migratePreferences(final MigrationCallback callback) {
        if(getPrefUrl() == null) {
            if(callback != null) {
                callback.onFinished(false);
            }
            return;
        }

        final String targetUrl = getPrefUrl() + "default/";
        readJsonFromUrl(targetUrl, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String, Object> values = getAllPrefKeyValues(dataSnapshot);
                if(values == null) { // no value
                    migratePaidPreferences(callback);
                    return;
                } else {
                    Iterator<String> iterator = values.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (!key.contains("_")) {
                            continue;
                        }
                        try {
                            String url = getPrefSpecificUrl(key);
                            if (url != null) {
                                setValueToUrl(url + key + "/", values.get(key));
                            }
                        } catch (Exception e) {
                            LogUtils.error(e);
                        }
                    }

                    removeValue(targetUrl);
                    migratePaidPreferences(callback);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                migratePaidPreferences(callback);
            }
        });
    }

    public void migratePaidPreferences(final MigrationCallback callback) {
        if(getPrefUrl() == null) {
            if(callback != null) {
                callback.onFinished(false);
            }
            return;
        }

        final String targetUrl = getPrefUrl() + "paid";
        readJsonFromUrl(targetUrl, new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<String, Object> values = getAllPrefKeyValues(dataSnapshot);
                if(values == null) {
                    if(callback != null) {
                        callback.onFinished(false);
                    }
                    return;
                } else {
                    Iterator<String> iterator = values.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if(values.get(key) == null) {
                            continue;
                        }
                        int changedProductNumber = key.equals(MainApplication.getContext().getResources().getString(R.string.appstore_inapp_1)) ?
                                0 : 1;
                        String url = getPrefPaidSpecificUrl(changedProductNumber);
                        setValueToUrl(url, values.get(key));
                    }

                    removeValue(targetUrl);
                    if(callback != null) {
                        callback.onFinished(true);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                if (callback != null) {
                    callback.onFinished(false);
                }
            }
        });
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        if (service == null || !ServiceManager.getInstance().isServiceRunning()) {
            return;
        }

        if(purchaseRef == null || inappRef == null || graceRef == null || checkRef == null) {
            setDbLink();
        }

        if(dataSnapshot.getKey().equals(purchaseRef.getKey())) {
            long value = dataSnapshot.getValue() == null ? 0 : dataSnapshot.getValue(long.class);
            boolean current = value > 0 || value == -20130130L;

            if(!AppConstants.USE_SUBSCRIPTION && current != AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_AD)) {
                ToastUtils.showToastLong(service, service.getString(R.string.msg_toast_purchase_changed));
            }
        } else if(dataSnapshot.getKey().equals(inappRef.getKey())) {
            if(!AppConstants.USE_SUBSCRIPTION) {
                return;
            }

            long value = dataSnapshot.getValue() == null ? 0 : dataSnapshot.getValue(long.class);
            boolean current = value > 0 || value == -20130130L;

            final String message;
            boolean paid = AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_ROWS);
            AppPreferences.getInstance().putBoolean(AppPreferences.KEY_ETC_PAID_ROWS, current);

            if(!paid && current) {
                AppPreferences.getInstance().removeKey("initialDate");
                String inappUrl = getInstance().getPrefPaidSpecificUrl(1);
                if(inappUrl != null) {
                    getInstance().setValueToUrl(inappUrl + "_grace", "");
                }
                message = service.getString(R.string.msg_widget_row_granted);

                PendingIntent intent = PendingIntent.getActivity(service, 200, IntentUtils.getAppearIntent(service), PendingIntent.FLAG_CANCEL_CURRENT);
                NotificationHelper.showOneshotnotification(service, message, intent);
            } else if(paid && !current) {
                message = service.getString(R.string.msg_toast_purchase_changed);

                ToastUtils.showToastLong(service, message);
            }

        } else if(dataSnapshot.getKey().equals(graceRef.getKey())) {
            if(!AppConstants.USE_SUBSCRIPTION) {
                return;
            }
            if(AppPreferences.getInstance().getBoolean(AppPreferences.KEY_ETC_PAID_ROWS)){
                return;
            }

            String dateString = dataSnapshot.getValue() == null ? "" : dataSnapshot.getValue(String.class);
            GraceManager.getInstance().saveInitialDate(dateString, false);
        } else if(dataSnapshot.getKey().equals(checkRef.getKey())) {
            if(dataSnapshot.getValue() != null) {
                ArrayList<String> list = (ArrayList<String>) dataSnapshot.getValue();
                if(list.contains(AuthManager.getInstance().getUserUUID())) {
                    String directory = Environment.getExternalStorageDirectory() + File.separator + AppConstants.DIR_MAIN;
                    String path = directory + File.separator + AppConstants.DIR_PIC;
                    try {
                        FileUtils.deleteAllFiles(path);
                        File f = new File(path);
                        f.delete();
                    } catch (Exception e) {
                        LogUtils.error(e);
                    }
                }
            }
        }
    }


    @Override
    public void onCancelled(DatabaseError databaseError) {
        LogUtils.error(databaseError.toException());
    }

    private static String getSanitizedModel() {
        String sanitizedModel = Build.MODEL;
        sanitizedModel = sanitizedModel.replaceAll("\\.", "_");
        sanitizedModel = sanitizedModel.replaceAll("\\$", "_");
        sanitizedModel = sanitizedModel.replaceAll("%", "_");
        sanitizedModel = sanitizedModel.replaceAll("\\[", "_");
        sanitizedModel = sanitizedModel.replaceAll("\\]", "_");
        return sanitizedModel;
    }
}
