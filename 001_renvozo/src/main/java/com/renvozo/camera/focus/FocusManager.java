/*
 * Drives tap-to-focus and metering for the android.hardware.Camera API. setParameters records what
 * the camera supports, and init attaches the indicator, view and callback, enabling focus only if
 * parameters were already set. computeMatrix stores the inverse preview transform so that tap
 * rectangles built in view space can be mapped through it. onTouch builds focus and metering areas
 * around the tap, applies them through CameraManager, asks the callback to autofocus and enters
 * START. onAutoFocusComplete records success or failure and, for tap focus, posts a one-second
 * reset that the handler turns into cancelAutoFocus. updateIndicator reflects the state on the
 * FocusIndicator.
 */
package com.renvozo.camera.focus;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Area;
import android.hardware.Camera.Parameters;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.renvozo.camera.CameraApplication;
import com.renvozo.camera.CameraManager;
import com.renvozo.camera.model.CameraConfig;
import com.renvozo.camera.ui.FocusIndicator;
import com.renvozo.camera.util.SdkCompat;
import com.renvozo.camera.util.CameraUtil;
import com.renvozo.library.util.device.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理层
 */
public final class FocusManager {

	private static final String TAG = "Camera_FocusManager";

	/**
	 * Side of the tap square in density-independent units; it is scaled by screen density where
	 * focusAreaSize is set.
	 */
	private static final int sTapAreaSize = 50;

	private Parameters parameters;
	FocusCallback focusCallback;
	private String focusModeName;
	private boolean focusEnabled;
	//-----------------------------------------
	private List<Area> focusAreas;
	private List<Area> meteringAreas;
	//-----------------------------------------
	private static final int FOCUS_IDLE 		= 0;
	private static final int FOCUS_START 		= 1;
	private static final int FOCUS_ING 			= 2;
	private static final int FOCUS_SUCCESS 		= 3;
	private static final int FOCUS_FAIL 		= 4;
	/**
	 * The shown code moves IDLE to START on a tap, START to SUCCESS or FAIL on completion, and any
	 * state back to IDLE on cancel or reset.
	 */
	private int focusState = FOCUS_IDLE;

	private FocusIndicator focusIndicator;
	/**
	 * When non-null, getFocusMode returns this without consulting parameters. clearCachedFocusMode
	 * sets it back to null.
	 */
	private String cachedFocusMode;
	private Handler mHandler;
	private static final int RESET_FOCUS 		= 0;
	//-----------------------------------------
	private boolean mirrorTouch = true;
	/**
	 * Starts as identity. Until computeMatrix runs, tap rectangles reach the camera in view
	 * coordinates unchanged.
	 */
	private Matrix mMatrix = new Matrix();
	private View focusView;

	public boolean meteringSupported;
	public boolean autoFocusSupported;
	private Context mContext;

	//回调接口
	public interface FocusCallback {
		void autoFocus();
		void cancelAutoFocus();
	}

	public FocusManager(Context context) {
		mContext = context;
		mHandler = new FocusHandler();
	}

	//清除数据
	public final void clear() {
		// Once the handler is dropped, no delayed reset is posted. A finished focus then keeps its
		// indicator until the next tap or reset.
		mContext = null;
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
	}

	// 设置参数
	public final void setParameters(Parameters parameters) {
		this.parameters = parameters;
		List<String> modes = this.parameters != null ? this.parameters.getSupportedFocusModes() : null;
		autoFocusSupported = isModeSupported(Camera.Parameters.FOCUS_MODE_AUTO, modes);
		meteringSupported = SdkCompat.sdkAtLeast14 && parameters != null ? parameters.getMaxNumMeteringAreas() > 0 : false;
	}

	public final void init(FocusIndicator focusIndicator, View focusView, FocusCallback focusCallback) {
		this.focusIndicator = focusIndicator;
		focusView.setVisibility(View.VISIBLE);
		this.focusView = focusView;
		this.focusCallback = focusCallback;
		// focusEnabled gates onTouch, updateIndicator and resetTouchFocus, so setParameters must
		// run before init.
		if (parameters != null) {
			focusEnabled = true;
			return;
		}
		Log.e(TAG, "mParameters is not initialized.");
	}

	public final void computeMatrix(View surfaceView, boolean isMirror, int rotation) {
		mMatrix.reset();
		Matrix s = new Matrix();
		// The inverse is kept so calculateTapArea can take view-space rectangles back through the
		// transform that prepareMatrix built.
		CameraUtil.prepareMatrix(s, isMirror, rotation, surfaceView.getWidth(), surfaceView.getHeight());
		s.invert(mMatrix); // 求参数矩阵的逆矩阵
	}

	// 自动对焦完成回调
	public final void onAutoFocusComplete(boolean success) {
		if (focusState == FOCUS_ING) {
			if (success) {
				focusState = FOCUS_SUCCESS;
			} else {
				focusState = FOCUS_FAIL;
			}
			updateIndicator();
		} else if (focusState == FOCUS_START) {
			//-----------------------------------------
			if (success) {
				focusState = FOCUS_SUCCESS;
			} else {
				focusState = FOCUS_FAIL;
			}
			//-----------------------------------------
			updateIndicator();
			// Only tap focus, which leaves focusAreas set, schedules the one-second reset. The
			// reset runs cancelAutoFocus, which returns the state to IDLE.
			if (focusAreas != null) {
				// 延迟取消对焦
				if (mHandler != null) {
					mHandler.sendEmptyMessageDelayed(RESET_FOCUS, 1000);
				}
			}
		} else if (focusState == FOCUS_IDLE) {
			// A completion that arrives after a cancel finds the state IDLE, so it only clears the
			// indicator.
			if (null != focusIndicator) {
				focusIndicator.clear();
			}
		}
	}

	// 区域
	private int focusAreaSize = (int) (sTapAreaSize * DeviceUtils.getDensityValue(CameraApplication.getBaseApplication()));
	private int meteringAreaSize = (int) (sTapAreaSize * DeviceUtils.getDensityValue(CameraApplication.getBaseApplication()));

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public final boolean onTouch(float eventX, float eventY, boolean touchMirroring, boolean isCrop) {
		if (!focusEnabled) {
			return false;
		}
		// Taps are ignored while a focus is in progress.
		if (focusState == FOCUS_ING) {
			return false;
		}
		// A new tap after an earlier tap cancels that one first. This nulls focusAreas and removes
		// any pending reset.
		if (focusAreas != null && (focusState == FOCUS_START || focusState == FOCUS_SUCCESS || focusState == FOCUS_FAIL)) {
			cancelAutoFocus();
		}
		// Initialize variables.
		mirrorTouch = touchMirroring;
		int x = Math.round(eventX);
		int y = Math.round(eventY);
		if (focusView == null) {
			// Without a view, the tap is reported handled but no areas are applied.
			return true;
		}
		int pw = focusView.getWidth();
		int ph = focusView.getHeight();
		if (focusAreas == null && SdkCompat.sdkAtLeast14) {
			focusAreas = new ArrayList<Area>();
			// Each list holds one Area whose rect calculateTapArea overwrites in place on every
			// tap.
			focusAreas.add(new Area(new Rect(), 1));
		}
		// 区域
		if (SdkCompat.sdkAtLeast14) {
			if (autoFocusSupported) {
				if (focusAreas == null) {
					focusAreas = new ArrayList<Camera.Area>();
					focusAreas.add(new Camera.Area(new Rect(), 1));
				}
				calculateTapArea(focusAreaSize, meteringAreaSize, 1f, x, y, pw, ph, focusAreas.get(0).rect);
			}

			if (meteringSupported) {
				if (meteringAreas == null) {
					meteringAreas = new ArrayList<Camera.Area>();
					meteringAreas.add(new Camera.Area(new Rect(), 1));
				}
				// Metering uses a 1.5 multiple, so a 150-pixel base gives a 225-pixel square.
				calculateTapArea(focusAreaSize, meteringAreaSize, 1.5f, x, y, pw, ph, meteringAreas.get(0).rect);
			}
		}

		// 区域
		if (autoFocusSupported && SdkCompat.sdkAtLeast14) {
			// meteringAreas is passed as-is and is still null if metering is unsupported.
			CameraManager.getInstance().setFocusAreas(focusAreas);

			CameraManager.getInstance().setMeteringAreas(meteringAreas);

			CameraManager.getInstance().applyParameters();
		}
		int offsetX = 0;
		int offsetY = 0;
		// In crop layout the view can overflow the screen, so the indicator is shifted by half the
		// overflow. For example, a 1200-wide view on a 1080-wide screen gives offsetX 60.
		if (CameraConfig.mPreviewLayout == CameraConfig.PREVIEW_LAYOUT.CROP && isCrop) {
			offsetX = (focusView.getWidth() - DeviceUtils.getScreenWidth()) / 2;
			offsetY = (focusView.getHeight() - DeviceUtils.getScreenHeight()) / 2;
		}
		// 更新手势点
		if (focusIndicator != null) {
			focusIndicator.onTouch(eventX + offsetX, eventY + offsetY, pw, ph, touchMirroring);
		}
		// 设置
		if (autoFocusSupported) {
			Log.v(TAG, "Start autofocus.");
			if (focusCallback != null) {
				focusCallback.autoFocus();
			}
			// The pending reset is removed after entering START so it cannot cancel this focus
			// before completion arrives.
			focusState = FOCUS_START;
			updateIndicator();
			if (mHandler != null) {
				mHandler.removeMessages(RESET_FOCUS); // 移除待执行的重置消息
			}
		} else // 不支持自动聚焦.
		{
			if (mHandler != null) {
				mHandler.removeMessages(RESET_FOCUS); // 移除待执行的重置消息
				// Without autofocus no areas are applied and the state is left as it was. The
				// reset after one second clears the tap through cancelAutoFocus.
				mHandler.sendEmptyMessageDelayed(RESET_FOCUS, 1000);
			}
		}
		return true;
	}

	//重置
	public final void resetState() {
		// Changes only the state and leaves the indicator and areas as they are.
		focusState = FOCUS_IDLE;
	}

	public final void reset() {
		focusState = FOCUS_IDLE;
		resetTouchFocus();
		updateIndicator();
	}

	// 取消自动聚焦
	private void cancelAutoFocus() {
		Log.v(TAG, "Cancel autofocus.");
		// Reset the focus areas.
		resetTouchFocus();
		if (focusCallback != null) {
			focusCallback.cancelAutoFocus();
		}
		// Reset the states.
		focusState = FOCUS_IDLE;
		updateIndicator();
		// Remove the pending reset.
		if (mHandler != null) {
			mHandler.removeMessages(RESET_FOCUS);
		}
	}

	// 模式
	public final String getFocusMode(boolean updateFocusMode) {
		// Picks AUTO if it is supported, otherwise the camera's current mode, and stores the
		// choice in focusModeName, which updateIndicator reads. With updateFocusMode on API 14+,
		// continuous video wins if supported; continuous picture is returned only for the two
		// named models.
		if (cachedFocusMode == null && parameters != null) {
			List<String> supportedFocusModes = parameters.getSupportedFocusModes();

			focusModeName = Parameters.FOCUS_MODE_AUTO;
			if (!isModeSupported(focusModeName, supportedFocusModes)) {
				focusModeName = parameters.getFocusMode();
			}
			if (SdkCompat.sdkAtLeast14) {
				if (updateFocusMode) {
					if (isModeSupported(Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, supportedFocusModes)) {
						return Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
					}
					if (isModeSupported(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, supportedFocusModes)) {
						if ("MI 3".equals(DeviceUtils.getDeviceMode()) || "GT-I9500".equals(DeviceUtils.getDeviceMode())) {
							return Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
						}
						return focusModeName;
					}
					return focusModeName;
				}
				return focusModeName;
			}
			return focusModeName;
		}
		return cachedFocusMode;
	}

	// 更新层
	private void updateIndicator() {
		if (!focusEnabled) {
			return;
		}
		if (focusIndicator == null) {
			return;
		}

		// 控制焦点UI
		if (focusState == FOCUS_IDLE) {
			// IDLE with areas still set shows the start mark instead of clearing.
			if (focusAreas == null) {
				focusIndicator.clear();
			} else {
				focusIndicator.showStart();
			}
		} else {
			if (focusState == FOCUS_START || focusState == FOCUS_ING) {
				focusIndicator.showStart();
			} else if (Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE.equals(focusModeName)) {
				// Always show the start indication if it is in the continuous
				// picture mode.
				focusIndicator.showStart();
			} else {
				if (focusState == FOCUS_SUCCESS) {
					focusIndicator.showSuccess();
				} else if (focusState == FOCUS_FAIL) {
					focusIndicator.showFail();
				}
			}
		}
	}

	// 还原聚焦
	public final void resetTouchFocus() {
		Log.v(TAG, "resetTouchFocus");
		if (!focusEnabled) {
			return;
		}
		if (focusIndicator != null) {
			focusIndicator.resetTouchFocus();
		}
		// Nulling the list makes the next onTouch allocate a new one and lets updateIndicator
		// clear on IDLE.
		focusAreas = null;
	}

	// 计算区域
	private void calculateTapArea(int focusWidth, int focusHeight, float areaMultiple, int x, int y, int previewWidth, int previewHeight, Rect rect) {
		int areaWidth = (int) (focusWidth * areaMultiple);
		int areaHeight = (int) (focusHeight * areaMultiple);
		// Bounds of 0 and previewWidth - areaWidth aim to keep the square inside the view. For
		// example, 150 px at multiple 1 with a tap at x 100 gives a start of 25 and width 150.
		int left = CameraUtil.clamp(x - areaWidth / 2, 0, previewWidth - areaWidth);
		int top = CameraUtil.clamp(y - areaHeight / 2, 0, previewHeight - areaHeight);
		RectF rectF = new RectF(left, top, left + areaWidth, top + areaHeight);
		// Mapping through the inverse matrix, then writing into the caller's rect, updates the
		// Area already held in the list.
		mMatrix.mapRect(rectF);
		CameraUtil.rectFToRect(rectF, rect);
	}

	// 移除
	public final void removeResetMessages() {
		if (mHandler != null) {
			mHandler.removeMessages(RESET_FOCUS);
		}
	}

	//清除缓存模式
	public final void clearCachedFocusMode() {
		cachedFocusMode = null;
	}

	private static boolean isModeSupported(String mode, List<String> supportedModes) {
		// A null list counts as unsupported.
		return supportedModes != null && supportedModes.indexOf(mode) >= 0;
	}

	/**
	 * Created in the constructor with no Looper argument, so resets run cancelAutoFocus on the
	 * constructing thread's looper.
	 */
	private final class FocusHandler extends Handler {
		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
				case RESET_FOCUS:
					cancelAutoFocus();
					break;
			}
		}

	}

}
