package com.renvozo.camera.event;

/**
 * Posted when the camera fails to open or to start its preview.
 */
public class CameraOpenFailEvent {
}
