/*
 * Turns raw sensor events into a camera heading, pitch and roll for an OrientationListener. start
 * registers either the rotation vector sensor or the accelerometer and magnetometer pair.
 * onSensorChanged builds a rotation matrix from whichever arrives, converts it to degrees, blends
 * it into the running values with the configured weight, and calls the listener once the change
 * since the last report passes the thresholds. configure should precede start, and stop
 * unregisters everything.
 */
package com.dordafen.metro.orientation.provider;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dordafen.metro.orientation.listener.OrientationListener;

/**
 * Reports where the back camera points, from the rotation vector sensor or, without one, from the
 * accelerometer and the magnetic field sensor. Readings are smoothed, and the listener hears of
 * them only when the azimuth or the pitch has moved far enough (see configure).
 */
public class OrientationSensor implements SensorEventListener {
    private final OrientationListener listener;
    private final SensorManager sensorManager;
    private final Sensor rotationSensor;
    private final Sensor accelerometer;
    private final Sensor magnetometer;

    /**
     * The defaults 1, 0 and 0 mean no smoothing and, since any change is >= 0, a report on every
     * event.
     */
    private double smoothing = 1.0;
    private double minAzimuthChange = 0;
    private double minPitchChange = 0;

    /**
     * These hold the latest accelerometer and magnetometer readings. The fallback path needs one
     * of each before it can build a rotation matrix.
     */
    private final float[] gravity = new float[3];
    private final float[] geomagnetic = new float[3];
    private boolean hasGravity, hasGeomagnetic;
    /**
     * These are scratch buffers reused by every event, so no arrays are allocated per reading.
     */
    private final float[] rotation = new float[9];
    private final float[] remapped = new float[9];
    private final float[] orientation = new float[3];

    /**
     * hasValue stays false until the first reading seeds the smoothed values. reported stays false
     * until the first report, which is always sent.
     */
    private boolean hasValue, reported;
    private double azimuth, pitch, roll;
    private double lastAzimuth, lastPitch;

    public OrientationSensor(Context context, OrientationListener listener) {
        this.listener = listener;
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        } else {
            // Without a sensor service all three are null, so isSupported returns false and start
            // registers nothing.
            rotationSensor = accelerometer = magnetometer = null;
        }
    }

    /**
     * smoothing: weight (0..1] of each new reading in the running value, 1 = no smoothing.
     * minAzimuthChange, minPitchChange: degrees the azimuth or the pitch must move from the last
     * reported value before the listener is told again.
     */
    public void configure(double smoothing, double minAzimuthChange, double minPitchChange) {
        this.smoothing = smoothing;
        this.minAzimuthChange = minAzimuthChange;
        this.minPitchChange = minPitchChange;
    }

    public boolean isSupported() {
        return rotationSensor != null || (accelerometer != null && magnetometer != null);
    }

    public void start(int sensorDelay) {
        // Unregistering first keeps a second start from registering twice. The reset makes the
        // next reading seed the values and be reported at once.
        stop();
        hasValue = reported = hasGravity = hasGeomagnetic = false;
        // The rotation vector sensor is preferred. When neither source exists, nothing is
        // registered and the listener hears nothing.
        if (rotationSensor != null) {
            sensorManager.registerListener(this, rotationSensor, sensorDelay);
        } else if (accelerometer != null && magnetometer != null) {
            sensorManager.registerListener(this, accelerometer, sensorDelay);
            sensorManager.registerListener(this, magnetometer, sensorDelay);
        }
    }

    public void stop() {
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int type = event.sensor.getType();
        if (type == Sensor.TYPE_ROTATION_VECTOR) {
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
        } else {
            if (type == Sensor.TYPE_ACCELEROMETER) {
                System.arraycopy(event.values, 0, gravity, 0, 3);
                hasGravity = true;
            } else if (type == Sensor.TYPE_MAGNETIC_FIELD) {
                System.arraycopy(event.values, 0, geomagnetic, 0, 3);
                hasGeomagnetic = true;
            }
            // The event is dropped until both fallback readings have arrived, or when
            // getRotationMatrix returns false.
            if (!hasGravity || !hasGeomagnetic
                    || !SensorManager.getRotationMatrix(rotation, null, gravity, geomagnetic)) {
                return;
            }
        }
        // The camera looks along the device's -Z axis; remapping makes the azimuth the heading it
        // points to while the phone is held upright.
        SensorManager.remapCoordinateSystem(rotation, SensorManager.AXIS_X, SensorManager.AXIS_Z, remapped);
        SensorManager.getOrientation(remapped, orientation);
        // getOrientation gives radians with the azimuth in -π..π. normalize maps that to 0..360,
        // so -90° becomes 270.
        double newAzimuth = normalize(Math.toDegrees(orientation[0]));
        double newPitch = Math.toDegrees(orientation[1]);
        double newRoll = Math.toDegrees(orientation[2]);

        if (!hasValue) {
            azimuth = newAzimuth;
            pitch = newPitch;
            roll = newRoll;
            hasValue = true;
        } else {
            // Blending along the shortest turn keeps the wrap from swinging the heading. From 350
            // towards 10 with smoothing 0.5, difference gives +20, so the azimuth becomes
            // normalize(360) = 0 rather than 180.
            azimuth = normalize(azimuth + smoothing * difference(newAzimuth, azimuth));
            pitch += smoothing * (newPitch - pitch);
            roll = roll + smoothing * difference(newRoll, roll);
        }

        // Thresholds are measured from the last reported values, not the previous event, so slow
        // drift is reported once it adds up. With minAzimuthChange 2, a report at 359 followed by
        // a reading of 1 gives difference 2 and reports again.
        if (!reported || Math.abs(difference(azimuth, lastAzimuth)) >= minAzimuthChange
                || Math.abs(pitch - lastPitch) >= minPitchChange) {
            reported = true;
            lastAzimuth = azimuth;
            lastPitch = pitch;
            listener.onAzimuthChanged(azimuth, pitch, roll);
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /** Angle in 0..360. */
    private static double normalize(double degrees) {
        // Java's % keeps the sign, so -30 stays -30 and is then shifted to 330, while 720 becomes
        // 0.
        degrees %= 360;
        return degrees < 0 ? degrees + 360 : degrees;
    }

    /** Shortest signed turn from b to a, in -180..180. */
    private static double difference(double a, double b) {
        // Shifting by 180 before normalizing folds the gap into -180..180. For a = 10 and b = 350
        // this gives normalize(-160) - 180 = 20.
        return normalize(a - b + 180) - 180;
    }
}
