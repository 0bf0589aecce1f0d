/*
 * Static holder that ties one shared shake listener object to the accelerometer. initialize must
 * run first: it records whether the device reports an accelerometer and, on the first call that
 * finds one, fetches the SensorManager and sensor and creates the listener. setShakeIntensity then
 * passes the callback and intensity to that object. It registers with the sensor for a non-null
 * callback and unregisters for null.
 */
package com.dorvator.floatingcontrol.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;

/**
 * 폰이 흔들리는걸 감지하기 위한 ShakeDetector 클래스
 * sensor가 있는 단말에서만 동작하는 interface
 * shakeListener instance는 유일하게 설정하도록 한다.(singleton)
 */
public final class ShakeDetector {

    private static boolean sensorAvailable;
    private static SensorManager sensorManager;
    private static Sensor accelerometer;
    private static com.dorvator.floatingcontrol.view.ShakeDetector shakeListener;

    /**
     * 초기 생성 sensor 존재 여부 판단
     * @param context context
     */
    public static void initialize(Context context) {
        // Recomputed on every call, but the manager, sensor and listener are created only while
        // sensorManager is still null, so repeated calls keep the same listener instance.
        sensorAvailable = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
        if (sensorAvailable) {
            if (sensorManager == null) {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

                shakeListener = new com.dorvator.floatingcontrol.view.ShakeDetector();
            }
        }
    }

    /**
     * sensor 사용 가능 여부 반환
     * @return boolean
     */
    public static boolean isSensorAvailable() {
        return sensorAvailable;
    }

    /**
     * listener를 받아서 resgister에 등록
     * @param listener listener
     */
    public static void setShakeIntensity(com.dorvator.floatingcontrol.view.ShakeDetector.OnShakeListener listener, int intensity) {
        if (!sensorAvailable || shakeListener == null) {
            return;
        }
        shakeListener.setOnShakeListener(listener);
        shakeListener.setIntensity(intensity);
        // A null callback stops detection by unregistering from the SensorManager, and any
        // exception from that is only logged.
        if (listener != null) {
            registerShakeListener();
        } else {
            if (sensorAvailable && sensorManager != null && shakeListener != null) {
                try {
                    sensorManager.unregisterListener(shakeListener);
                } catch (Exception e) {
                    LogUtils.error(e);
                }
            }
        }
    }

    /**
     * shakeListener를 sensormanager에 등록한다.
     * @return 성공여부
     */
    private static boolean registerShakeListener() {
        // getDefaultSensor can return null even when the feature is reported, so the accelerometer
        // is checked as well. The boolean result tells whether registration took.
        if (!sensorAvailable || sensorManager ==null || shakeListener == null || accelerometer == null) {
            return false;
        }
        try {
            return sensorManager.registerListener(shakeListener, accelerometer,
                    SensorManager.SENSOR_DELAY_UI);
        } catch (Exception e) {
            LogUtils.error(e);
            return false;
        }
    }



}
