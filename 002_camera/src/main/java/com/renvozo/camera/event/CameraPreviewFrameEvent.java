/*
 * Holds one frame's bytes exactly as given, without copying, so later writes to the array show
 * through.
 */
package com.renvozo.camera.event;

/**
 * One preview frame that an app posts to feed the filter fragment.
 */
public class CameraPreviewFrameEvent {
	private final byte[] previewFrame;

	public CameraPreviewFrameEvent(byte[] previewFrame) {
		this.previewFrame = previewFrame;
	}

	public byte[] getPreviewFrame() {
		return previewFrame;
	}
}
