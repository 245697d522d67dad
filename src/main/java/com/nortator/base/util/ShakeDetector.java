/*
 * Keeps at most one accelerometer listener in a static field. start always releases the previous
 * detector before registering a new one, and release unregisters it, so the two calls must pair
 * with the screen's lifecycle. Each reading becomes a magnitude in multiples of gravity, and the
 * time of the last report limits how often the listener fires. Without an accelerometer, start
 * leaves no detector.
 */
package com.nortator.base.util;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Reports a shake: an acceleration of more than 2.5 g, at most once a second.
 */
public class ShakeDetector implements SensorEventListener {
    public interface ShakeListener {
        void onShake();
    }

    private static ShakeDetector current;
    private final SensorManager sensorManager;
    private final ShakeListener listener;
    /**
     * Starts at 0, so the first strong reading always reports.
     */
    private long lastShake;

    private ShakeDetector(SensorManager sensorManager, ShakeListener listener) {
        this.sensorManager = sensorManager;
        this.listener = listener;
    }

    public static void start(Context context, ShakeListener listener) {
        release();
        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor == null) return;
        current = new ShakeDetector(manager, listener);
        manager.registerListener(current, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    public static void release() {
        if (current != null) current.sensorManager.unregisterListener(current);
        current = null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // At rest this is about 1 g; a reading of (20, 15, 10) m/s² has length about 26.9, about
        // 2.75 g, which is above the threshold.
        double g = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        if (g > 2.5 && now - lastShake > 1000) {
            lastShake = now;
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
