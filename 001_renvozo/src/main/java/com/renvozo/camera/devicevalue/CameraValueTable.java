/*
 * Reads per-device camera picture values from a URL-encoded JSON asset. The static initializer and
 * both getters go through ensureLoaded, which reads and decodes the asset, parses its "devices"
 * array and keeps the entry whose mode list names the current device. Because loading counts as
 * done only once a matching entry is found, a device with no entry rereads and reparses the asset
 * on every getter call, and the getters then return 0.
 */
package com.renvozo.camera.devicevalue;

import com.renvozo.camera.config.CameraModeConfig;
import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.device.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CameraValueTable {

	private static final String TAG = CameraValueTable.class.getSimpleName();

	// Key is "CameraModeConfig";
	private static HashMap<String, CameraModeConfig> modeTable = new HashMap<String, CameraModeConfig>();
	private static CameraModeConfig currentMode = null;

	/*
	 * Load config from local.
	 */
	static {
		ensureLoaded();
	}

	private static void ensureLoaded() {
		// A null currentMode means "not loaded". It also stays null when no entry matches, so
		// loading is repeated on each call in that case.
		if (currentMode != null) {
			return;
		}
		modeTable = loadModes();
		// loadModes returns null when the asset text could not be read.
		if (modeTable != null) {
			currentMode = modeTable.get(DeviceUtils.getDeviceMode());
		}
	}

	public static int getFrontPictureValue() {
		ensureLoaded();
		if (currentMode != null) {
			return currentMode.frontPictureValue;
		}
		return 0;
	}

	public static int getBackPictureValue() {
		ensureLoaded();
		if (currentMode != null) {
			return currentMode.backPictureValue;
		}
		return 0;
	}

	private static HashMap<String, CameraModeConfig> loadModes() {
		HashMap<String, CameraModeConfig> resultMode = null;

		String txt = null;
		if ((txt = readConfigText()) == null) {
			return resultMode;
		}

		try {
			JSONObject jsonObj = new JSONObject(txt);
			JSONArray deviceModes = jsonObj.getJSONArray("devices");
			if (deviceModes != null) {
				final int len = deviceModes.length();
				resultMode = new HashMap<String, CameraModeConfig>();
				for (int i = 0; i < len; i++) {
					JSONObject obj = deviceModes.getJSONObject(i);
					// One entry may list several device models separated by ';'. For example,
					// "A;B" matches a device whose mode is "B".
					final String[] modes = obj.getString("mode").split(";");
					boolean matched = false;
					if (modes != null) {
						for (String mode : modes) {
							if (mode.equals(DeviceUtils.getDeviceMode())) {
								matched = true;
								break;
							}
						}
					}
					if (matched) {
						CameraModeConfig config = new CameraModeConfig();
						config.mode = DeviceUtils.getDeviceMode();
						config.frontPreviewValue = obj.getInt("front_camera_preview_value");
						config.frontPictureValue = obj.getInt("front_camera_picture_value");
						config.backPreviewValue = obj.getInt("back_camera_preview_value");
						config.backPictureValue = obj.getInt("back_camera_picture_value");
						// Only the value 1 means supported. Any other integer gives false.
						config.supportsEffectMode = obj.getInt("is_support_effect_mode") == 1;
						resultMode.put(config.mode, config);
					}
				}
			}
		} catch (JSONException e) {
			// Entries matched before the exception stay in the partly built map, and that map is
			// still returned.
			e.printStackTrace();
		}

		return resultMode;
	}

	private static String readConfigText() {
		String configText = null;
		try (InputStream in = BaseApplication.getApplication().getAssets().open("real_filter/shader/Shader_CameraValue.mtls2")) {
			StringBuffer sb = new StringBuffer();
			byte[] buffer = new byte[4096];
			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				sb.append(new String(buffer, 0, len));
			}
			// The whole text is URL-decoded as UTF-8 after all chunks are joined, so %XX sequences
			// and '+' are turned back into characters.
			configText = URLDecoder.decode(sb.toString(), "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return configText;
	}

}
