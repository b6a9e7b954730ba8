/*
 * Watches the accelerometer and reports whether the device is moving. `start` registers the shared
 * instance on the default accelerometer at UI rate. Each reading sets `moving` when the gap
 * between the vector length and Earth's gravity exceeds `THRESHOLD`, then passes that reading to
 * every listener. `stop` unregisters and clears both flags. The flags and the listener list are
 * guarded by the instance's monitor, and the sensor service comes from `GlobalData`'s context, so
 * `Brilanex.init` has to run before `start` or `stop`.
 */
package com.brilanex.app_sdk.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.brilanex.app_sdk.data.GlobalData;

import java.util.ArrayList;

/**
 * Tells from the accelerometer whether the device moves. The acceleration is the length of the
 * reading less gravity; the device counts as moving while it is above THRESHOLD.
 */
public class MotionDetector implements SensorEventListener {
    public static final float THRESHOLD = 0.6f;
    public static MotionDetector instance;

    public final ArrayList<Listener> listeners = new ArrayList<>();
    public boolean moving = false;
    public boolean started = false;

    public interface Listener {
        void onMotionDetected(SensorEvent sensorEvent, float acceleration, boolean isAccelerating);
    }

    public static MotionDetector getInstance() {
        if (instance == null) {
            instance = new MotionDetector();
        }
        return instance;
    }

    public synchronized void start() {
        // Repeated starts do nothing. `started` is set only when an accelerometer exists, so on a
        // device without one every later `start` tries again.
        if (started) return;
        SensorManager manager = getSensorManager();
        Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
            started = true;
        }
    }

    public synchronized void stop() {
        SensorManager manager = getSensorManager();
        if (manager != null) {
            manager.unregisterListener(this);
        }
        started = false;
        // Clearing `moving` here makes `isMoving` report false once stopped, whatever the last
        // reading was.
        moving = false;
    }

    public synchronized void addListener(Listener listener) {
        // Null and already-registered listeners (by `equals`) are ignored, so each listener is
        // called at most once per reading.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public synchronized boolean isMoving() {
        return moving;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // The absolute value makes both extra force and too little count. For example, (0, 0,
        // 10.8) gives 10.8 − 9.81 ≈ 0.99, which is moving, while free fall (0, 0, 0) gives 9.81,
        // also moving.
        float acceleration = Math.abs((float) Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
        ArrayList<Listener> current;
        synchronized (this) {
            moving = acceleration > THRESHOLD;
            // Callbacks run on a snapshot outside the lock, so a listener may add or remove
            // listeners from inside its callback.
            current = new ArrayList<>(listeners);
        }
        for (Listener listener : current) {
            listener.onMotionDetected(event, acceleration, moving);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private SensorManager getSensorManager() {
        return (SensorManager) GlobalData.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
    }
}
