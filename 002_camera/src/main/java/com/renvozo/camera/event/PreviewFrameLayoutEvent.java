/*
 * Two public, mutable int fields filled by the constructor; receivers read them directly.
 */
package com.renvozo.camera.event;

/**
 * The size the preview frame was laid out at.
 */
public class PreviewFrameLayoutEvent {
	public int width;
	public int height;

	public PreviewFrameLayoutEvent(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
