/*
 * Checked exception that carries only a message and no cause.
 */
package com.renvozo.camera;

/**
 * The camera could not be opened.
 */
public class CameraException extends Exception {

	public CameraException(String message) {
		super(message);
	}
}
