/*
 * Holds one table entry: a mode name, preview and picture values for each facing, and an
 * effect-mode flag.
 */
package com.renvozo.camera.config;

/**
 * One device entry of the camera value table.
 */
public class CameraModeConfig {
	public String mode;
	public int frontPreviewValue;
	public int frontPictureValue;
	public int backPreviewValue;
	public int backPictureValue;
	public boolean supportsEffectMode;
}
