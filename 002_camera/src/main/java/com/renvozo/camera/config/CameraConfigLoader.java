/*
 * Reads a URL-encoded JSON asset, keeps the device entries whose mode list names the current
 * device mode, and returns that device's front and back picture values through static getters. The
 * static block and every getter go through ensureLoaded, so callers need no setup call. Parsing
 * runs again on each getter call for as long as currentConfig is null, because only a non-null
 * currentConfig stops it. Reading, URL decoding and JSON parsing run in sequence, and a failure at
 * any step leaves the getters returning 0.
 */
package com.renvozo.camera.config;

import com.renvozo.library.application.BaseApplication;
import com.renvozo.library.util.device.DeviceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 加载相机配置文件
 *
 */
public class CameraConfigLoader {


	/**
	 * Keyed by device mode, and only entries matching the current mode are stored, so it holds at
	 * most one key; a later matching entry replaces an earlier one.
	 */
	private static HashMap<String, CameraModeConfig> configsByMode = new HashMap<>();

	private static final String TAG = CameraConfigLoader.class.getSimpleName();

	/**
	 * 当前所使用的mode的相机设置
	 */
	private static CameraModeConfig currentConfig = null;

	static {
		ensureLoaded();
	}

	private static void ensureLoaded(){
		if (currentConfig == null){
			configsByMode = parseConfigs();
			if (configsByMode != null) {
				// get returns null when no entry matched, which keeps both getters at 0.
				currentConfig = configsByMode.get(DeviceUtils.getDeviceMode());
			}
		}
	}

	/**
	 * @return 当前机型前置摄像头的拍照参数, 没有配置时返回0
	 */
	public static int getFrontCameraPictureValue() {
		ensureLoaded();
		int ret = 0;
		if (currentConfig != null) {
			ret = currentConfig.frontPictureValue;
		}
		return ret;
	}

	/**
	 * @return 当前机型后置摄像头的拍照参数, 没有配置时返回0
	 */
	public static int getBackCameraPictureValue() {
		ensureLoaded();
		int ret = 0;
		if (currentConfig != null) {
			ret = currentConfig.backPictureValue;
		}
		return ret;
	}

	/**
	 * 解析相机配置文件
	 *
	 * @return 相机配置的列表
	 */
	private static HashMap<String, CameraModeConfig> parseConfigs() {
		HashMap<String, CameraModeConfig> ret = null;
		String strConfig;
		if ((strConfig = readConfigFile()) != null) {
			try {
                JSONArray devicesArray;
                if ((devicesArray = new JSONObject(strConfig).getJSONArray("devices")) != null) {
                    int len = devicesArray.length();
                    ret = new HashMap<>();
                    for (int i = 0; i < len; i++) {
                        JSONObject deviceNode = devicesArray.getJSONObject(i);

                        // A mode value such as "A;B" matches a device whose mode is "B"; each
                        // listed mode is compared exactly.
                        String[] strModes = deviceNode.getString("mode").split(";");
                        boolean isSupport = false;
                        if (strModes != null) {
                            for (String strMode : strModes) {
                                if (strMode.equals(DeviceUtils.getDeviceMode())) {
                                    isSupport = true;
                                    break;
                                }
                            }
                        }

                        if (isSupport) {
                            CameraModeConfig config = new CameraModeConfig();
                            config.mode = DeviceUtils.getDeviceMode();
                            config.frontPreviewValue = deviceNode.getInt("front_camera_preview_value");
                            config.frontPictureValue = deviceNode.getInt("front_camera_picture_value");
                            config.backPreviewValue = deviceNode.getInt("back_camera_preview_value");
                            config.backPictureValue = deviceNode.getInt("back_camera_picture_value");
                            // Only the integer 1 counts as support; any other value gives false.
                            config.supportsEffectMode = (deviceNode.getInt("is_support_effect_mode") == 1);
                            ret.put(config.mode, config);
                        }
                    }
                }
			} catch (JSONException e) {
				// A missing key or wrong type in any entry stops the loop here, but ret already
				// exists, so entries stored before the bad one are still returned.
				e.printStackTrace();
			}
		}
		return ret;
	}

	private static String readConfigFile(){

		String strResult = null;
		// try-with-resources closes the stream even when a read fails; on IOException null is
		// returned and parseConfigs skips parsing.
		try (InputStream inputStream = BaseApplication.getApplication().getAssets().open("real_filter/shader/Shader_CameraValue.mtls2")) {
			StringBuffer sb = new StringBuffer();
			byte[] tmp = new byte[4096];
			int len;
			while ((len = inputStream.read(tmp)) != -1){
				sb.append(new String(tmp, 0, len));
			}
			// The whole content is decoded as URL-encoded text, so "+" becomes a space and %XX
			// sequences become UTF-8 bytes before JSON parsing.
			strResult = URLDecoder.decode(sb.toString(), "utf-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return strResult;
	}

}
