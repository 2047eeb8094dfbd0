/*
 * A callback contract that hands heading, pitch and roll in degrees, boxed as Double, to whoever
 * displays them.
 */
package com.dordafen.metro.orientation.listener;

/**
 * Receives the device orientation from OrientationSensor, in degrees. The azimuth is the
 * magnetic heading the back camera points to (0..360).
 */
public interface OrientationListener {
    void onAzimuthChanged(Double azimuth, Double pitch, Double roll);
}
