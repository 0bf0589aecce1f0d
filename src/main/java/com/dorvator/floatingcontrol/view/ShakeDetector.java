/*
 * Turns accelerometer readings into shake callbacks. Each event's acceleration is converted to
 * units of gravity and its magnitude compared with a threshold set by setIntensity. A qualifying
 * reading notifies the listener unless one was already reported within the last 500 ms. Nothing is
 * reported until a listener is set.
 */
package com.dorvator.floatingcontrol.view;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public final class ShakeDetector implements SensorEventListener {
    private OnShakeListener listener;

    private long lastShakeTime;
    private int intensity = 0;
    private int shakeCount;

    public interface OnShakeListener {
        void onShake();
    }

    public final void setOnShakeListener(OnShakeListener listener) {
        // Once a listener is stored, later calls leave it unchanged.
        if (this.listener == null) {
            this.listener = listener;
        }
    }

    public final void setIntensity(int intensity) {
        // Inverts the scale. setIntensity(5) stores 0, giving a 2.5 g threshold; setIntensity(0)
        // stores 5, giving 2.5 + 5 × 0.6 = 5.5 g.
        this.intensity = 5 - intensity;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (listener != null) {
            float x = event.values[0];
            float y = event.values[1];
            float z = event.values[2];

            float gX = x / SensorManager.GRAVITY_EARTH;
            float gY = y / SensorManager.GRAVITY_EARTH;
            float gZ = z / SensorManager.GRAVITY_EARTH;

            // Determine if gForce is big enough to create a good shake.
            double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

            if (gForce > 2.5f + (intensity * 0.6f)) {
                long now = System.currentTimeMillis();

                // Prevent multiple callbacks for the same shake event
                if (lastShakeTime + 500 > now) {
                    return;
                }

                // Reset our shake count if it's been a while
                if (lastShakeTime + 3000 < now) {
                    shakeCount = 0;
                }

                lastShakeTime = now;
                shakeCount++;

                listener.onShake();
            }
        }
    }


}
