package com.renvozo.camera.event;

/**
 * Posted when a picture cannot be taken.
 */
public class CameraTakePictureFailEvent {
}
