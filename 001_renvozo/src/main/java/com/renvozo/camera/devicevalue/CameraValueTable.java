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

	/**
	 * currentMode stays null when the asset fails to load or has no entry for this device, so
	 * every getter call repeats the whole read and parse.
	 */
	private static void ensureLoaded() {
		if (currentMode != null) {
			return;
		}
		modeTable = loadModes();
		if (modeTable != null) {
			currentMode = modeTable.get(DeviceUtils.getDeviceMode());
		}
	}

	public static int getFrontPictureValue() {
		ensureLoaded();
		if (currentMode != null) {
			return currentMode.frontPictureValue;
		}
		// 0 means no value is known for this device.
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
					// "mode" holds device model names separated by semicolons. Only entries naming
					// the current device are kept, so the map holds at most one key.
					final String[] modes = obj.getString("mode").split(";");
					boolean has = false;
					if (modes != null) {
						for (String mode : modes) {
							if (mode.equals(DeviceUtils.getDeviceMode())) {
								has = true;
								break;
							}
						}
					}
					if (has) {
						CameraModeConfig m = new CameraModeConfig();
						m.mode = DeviceUtils.getDeviceMode();
						m.frontPreviewValue = obj.getInt("front_camera_preview_value");
						m.frontPictureValue = obj.getInt("front_camera_picture_value");
						m.backPreviewValue = obj.getInt("back_camera_preview_value");
						m.backPictureValue = obj.getInt("back_camera_picture_value");
						// Only the exact value 1 enables effect mode.
						m.supportsEffectMode = obj.getInt("is_support_effect_mode") == 1;
						resultMode.put(m.mode, m);
					}
				}
			}
		} catch (JSONException e) {
			// A malformed entry or missing field ends the loop, but entries stored before it stay
			// in the returned map.
			e.printStackTrace();
		}

		return resultMode;
	}

	private static String readConfigText() {
		String re = null;
		try (InputStream in = BaseApplication.getApplication().getAssets().open("real_filter/shader/Shader_CameraValue.mtls2")) {
			StringBuffer sb = new StringBuffer();
			final int buf_len = 4096;
			byte[] buffer = new byte[buf_len];
			int len = 0;
			while ((len = in.read(buffer)) != -1) {
				sb.append(new String(buffer, 0, len));
			}
			// The asset text is URL-encoded and is decoded as UTF-8 before JSON parsing.
			re = URLDecoder.decode(sb.toString(), "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return re;
	}

}
