/*
 * An immutable holder of one ratio. A 1280x720 preview gives 720 / 1280 = 0.5625, the value the
 * tests expect.
 */
package com.renvozo.camera.event;

/**
 * Asks the preview frame to lay out for the preview's aspect ratio (height / width).
 */
public class RequestLayoutCameraPreviewEvent {
	private final float aspectRatio;

	public RequestLayoutCameraPreviewEvent(float aspectRatio) {
		this.aspectRatio = aspectRatio;
	}

	public float getAspectRatio() {
		return aspectRatio;
	}
}
