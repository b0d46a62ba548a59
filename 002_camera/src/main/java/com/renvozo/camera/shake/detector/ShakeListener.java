/*
 * Implementers get only the call itself, with no data about the shake's strength.
 */
package com.renvozo.camera.shake.detector;

/**
 * Told by a ShakeDetector each time the device is shaken.
 */
public interface ShakeListener {
    void onShake();
}
