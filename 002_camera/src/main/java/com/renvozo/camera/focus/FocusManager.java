/*
 * Drives tap-to-focus and metering for an android.hardware.Camera and keeps a focus indicator in
 * step with it. setParameters must run before initialize for focusing to be enabled.
 * updatePreviewMatrix then supplies the view-to-camera mapping that focusAt uses to turn a tap
 * into focus and metering rectangles; focusAt hands these to CameraManager and asks the
 * FocusCallback to start focusing. onAutoFocusResult moves focusState to success or failure, and a
 * FocusHandler message one second later cancels the focus, drops the touch areas and returns to
 * idle. clear releases the context and handler, and later handler work is skipped.
 */
package com.renvozo.camera.focus;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.renvozo.camera.CameraApplication;
import com.renvozo.camera.CameraManager;
import com.renvozo.camera.model.CameraConfig;
import com.renvozo.camera.ui.FocusIndicator;
import com.renvozo.camera.util.CameraUtil;
import com.renvozo.camera.util.SdkCompat;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.device.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

public final class FocusManager {

	private Camera.Parameters cameraParameters;
	/**
	 * Set by setParameters: true only when the supported focus modes include "auto".
	 */
	public boolean autoFocusSupported;
	public boolean meteringSupported;
    /**
     * Null until a tap on API 14+; each list holds one Camera.Area of weight 1 whose rect is
     * rewritten on every tap. A null focusAreas also marks that no touch focus is active.
     */
    private List<Camera.Area> meteringAreas; // api14
    private List<Camera.Area> focusAreas;    // api14
	private String cachedFocusMode;
	private View focusView;
	FocusCallback focusCallback;
    private FocusIndicator focusIndicator;
	private boolean initialized;
    /**
     * 初始化状态为0
     */
	private int focusState = FOCUS_STATE_IDLE;
	/**
	 * 对焦中
	 */
	private static final int FOCUS_STATE_FOCUSING = 1;
	/**
	 * 对焦成功
	 */
	private static final int FOCUS_STATE_SUCCESS = 3;
	/**
	 * 初始化状态
	 */
	private static final int FOCUS_STATE_IDLE = 0;// Focus is not active.
	private Context mContext;
	private FocusHandler mHandler;
	/**
	 * Inverse of the camera-to-view matrix, set by updatePreviewMatrix; until then it is identity
	 * and tap rectangles pass through unmapped.
	 */
	private Matrix mMatrix = new Matrix();
	private boolean mirrored = true;
	private static final String FOCUS_MODE_AUTO = "auto";
	private static final String FOCUS_MODE_CONTINUOUS_PICTURE = "continuous-picture";
	private static final int MSG_FOCUS_TIME = 0;
	private String currentFocusMode;
	/**
	 * 点击对焦区域的宽度
	 */
	private int focusAreaSize = (int) (50 * DeviceUtils.getDensityValue(CameraApplication.getBaseApplication()));
    /**
     * 点击对焦区域的高度
     */
    private int meteringAreaSize = (int) (50 * DeviceUtils.getDensityValue(CameraApplication.getBaseApplication()));
	/**
	 * 对焦失败
	 */
	private static final int FOCUS_STATE_FAIL = 4;
	private static final int FOCUS_STATE_FOCUS_SUCCESS = 2;

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * creates FocusManager, and that thread must have one.
	 */
	private final class FocusHandler extends Handler {
		private FocusHandler() {
		}

		public final void handleMessage(Message message) {
			switch (message.what) {
			default:
				break;
			// Sent one second after a focus result, or after a tap when auto focus is unsupported,
			// to end the touch focus.
			case MSG_FOCUS_TIME:
				cancelAutoFocus();
				break;
			}
		}
	}

	public interface FocusCallback {
		void autoFocus();

		void cancelAutoFocus();
	}

	public FocusManager(Context context) {
		mContext = context;
		mHandler = new FocusHandler();
	}

	/**
	 * Pending messages are removed before the handler is dropped, so a queued cancel cannot run
	 * afterwards; every later use of mHandler checks for null.
	 */
	public final void clear() {
		mContext = null;
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
	}

	public final void setParameters(Camera.Parameters parameters) {
		cameraParameters = parameters;
		List<String> supportedFocusModes = null;
		if (parameters != null) {
			supportedFocusModes = cameraParameters.getSupportedFocusModes();
		}
		autoFocusSupported = containsFocusMode(FOCUS_MODE_AUTO, supportedFocusModes);
		// Null parameters or an SDK below 14 give false; otherwise metering needs the driver to
		// allow at least one metering area.
		meteringSupported = SdkCompat.sdkAtLeast14 && parameters != null ? parameters.getMaxNumMeteringAreas() > 0 : false;
	}

	/**
	 *
	 * @param focusIndicator
	 *            对焦and定点测光动画
	 */
	public final void initialize(FocusIndicator focusIndicator, View focusView, FocusCallback focusCallback) {
        this.focusIndicator = focusIndicator;
		focusView.setVisibility(View.VISIBLE);
		this.focusView = focusView;
		this.focusCallback = focusCallback;
		// initialized stays false if setParameters has not run yet, and focusAt then refuses every
		// tap.
		if (cameraParameters != null) {
			initialized = true;
			return;
		}
		Log.e("Camera_FocusManager", "mParameters is not initialized.");
	}

	public final void updatePreviewMatrix(View view, boolean mirror, int orientation) {
		mMatrix.reset();
        Matrix cameraToUI = new Matrix();
		CameraUtil.prepareMatrix(cameraToUI, mirror, orientation, view.getWidth(), view.getHeight());
		// The inverse maps view coordinates back into the camera's area coordinates, which
		// calculateFocusArea applies to each rectangle.
		cameraToUI.invert(mMatrix);
	}

	public final void onAutoFocusResult(boolean success) {
		// In state 2 the result is recorded and shown, but no delayed cancel is queued.
		if (focusState == FOCUS_STATE_FOCUS_SUCCESS) {
			if (success)
				focusState = FOCUS_STATE_SUCCESS;
			else
				focusState = FOCUS_STATE_FAIL;
			updateFocusIndicator();
			return;
		}
		if (focusState == FOCUS_STATE_FOCUSING) {
			if (success) {
				focusState = FOCUS_STATE_SUCCESS;
			} else
				focusState = FOCUS_STATE_FAIL;
			updateFocusIndicator();
            // With no touch area no cancel is queued, so the state stays at success or fail.
            if (focusAreas != null && mHandler != null) {
                mHandler.sendEmptyMessageDelayed(MSG_FOCUS_TIME, 1000L);
            }
		} else if (focusState == FOCUS_STATE_IDLE && focusIndicator != null){
            focusIndicator.clear();
        }
	}

	/**
	 *
	 * @param x
	 *            对焦and定点测光点击点
	 * @param y
	 * 			  对焦and定点测光点击点
	 * @param flip
	 *            是否镜像
	 * @param fullScreen
	 * 			  是否全屏显示
     *
	 * @return 未初始化或当前状态不允许对焦时返回false
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public final boolean focusAt(float x, float y, boolean flip, boolean fullScreen) {
		// A tap is ignored before initialize succeeds and while in state 2.
		if (!initialized || focusState == FOCUS_STATE_FOCUS_SUCCESS)
			return false;
        // A tap during an earlier touch focus cancels that focus first; cancelAutoFocus sets
        // focusAreas to null, so the list is rebuilt below.
        if (focusAreas != null) {
            if (focusState == FOCUS_STATE_FOCUSING
                    || focusState == FOCUS_STATE_SUCCESS
                    || focusState == FOCUS_STATE_FAIL) {
                cancelAutoFocus();
            }
        }
        mirrored = flip;
		int x1 = Math.round(x);
		int y1 = Math.round(y);
		// Without a focus view the tap reports true, but no focus is started.
		if (focusView == null)
			return true;
		int width = focusView.getWidth(), height = focusView.getHeight();
		int heightGap = 0, widthGap = 0;
        if (focusAreas == null) {
            if (SdkCompat.sdkAtLeast14) {
                focusAreas = new ArrayList<>();
                focusAreas.add(new Camera.Area(new Rect(), 1));
            }
        }
		if (SdkCompat.sdkAtLeast14) {
			if (autoFocusSupported) {
                if (focusAreas == null) {
                    focusAreas = new ArrayList<>();
                    focusAreas.add(new Camera.Area(new Rect(), 1));
                }
                // Focus uses ratio 1 and metering uses 1.5, so with 150-pixel sizes the focus area
                // is 150 pixels square and the metering area 225.
                calculateFocusArea(focusAreaSize, meteringAreaSize, 1f, x1, y1, width, height, focusAreas.get(0).rect);
            }
            if (meteringSupported) {
                if (meteringAreas == null) {
                    meteringAreas = new ArrayList<>();
                    meteringAreas.add(new Camera.Area(new Rect(), 1));
                }
                calculateFocusArea(focusAreaSize, meteringAreaSize, 1.5f, x1, y1, width, height, meteringAreas.get(0).rect);
            }
			Debug.d("test", "x = " + x1 + "Y =  " + y1);
		}
		// meteringAreas stays null when metering is unsupported and is passed on as null.
		if (autoFocusSupported && SdkCompat.sdkAtLeast14) {
			CameraManager.getInstance().setFocusAreas(focusAreas);
			CameraManager.getInstance().setMeteringAreas(meteringAreas);
			CameraManager.getInstance().applyParameters();
		}
		// In full-screen crop, the view overflows the screen, so the indicator is shifted by half
		// the overflow. A 1200 px view on a 1080 px screen gives widthGap 60.
		if (CameraConfig.mPreviewLayout == CameraConfig.PREVIEW_LAYOUT.CROP && fullScreen) {
			widthGap = (focusView.getWidth() - DeviceUtils.getScreenWidth()) / 2;
			heightGap = (focusView.getHeight() - DeviceUtils.getScreenHeight()) / 2;
		}
		// 显示动画的偏移
		if(focusIndicator != null){
			focusIndicator.onTouch(x + widthGap, y + heightGap, width, height, flip);
		}
        if (autoFocusSupported) {
            Log.v("Camera_FocusManager", "Start autofocus.");
            focusCallback.autoFocus();
            // The state becomes focusing after the callback, and any cancel queued by an earlier
            // tap is removed so it cannot end this focus.
            focusState = FOCUS_STATE_FOCUSING;
            updateFocusIndicator();
            if (mHandler != null)
                mHandler.removeMessages(MSG_FOCUS_TIME);
        } else {
            // Without auto focus the one-second cancel still runs, so the indicator goes back to
            // idle.
            if (mHandler != null){
                mHandler.removeMessages(MSG_FOCUS_TIME);
                mHandler.sendEmptyMessageDelayed(MSG_FOCUS_TIME, 1000L);
            }
		}
		return true;
	}

	/**
	 * Unlike resetFocus, this leaves the touch areas and the indicator unchanged.
	 */
	public final void resetState() {
		focusState = FOCUS_STATE_IDLE;
	}

	public final void resetFocus() {
		focusState = FOCUS_STATE_IDLE;
		resetTouchFocus();
		updateFocusIndicator();
	}

	/**
	 * 取消对焦
	 */
	private void cancelAutoFocus() {
		Log.v("Camera_FocusManager", "Cancel autofocus.");
		// focusAreas becomes null before the state goes idle, so updateFocusIndicator clears the
		// indicator instead of showing start.
		resetTouchFocus();
		// focusCallback is set by initialize; any path that reaches here needs it to be set.
		focusCallback.cancelAutoFocus();
		focusState = FOCUS_STATE_IDLE;
		updateFocusIndicator();
		if (mHandler != null)
			mHandler.removeMessages(MSG_FOCUS_TIME);
	}

	public final String getFocusMode() {
		// The result is computed but not cached. SDK 14+ always gets "auto", while
		// currentFocusMode holds auto if supported, else the camera's current mode, for
		// updateFocusIndicator.
		if (cachedFocusMode == null && cameraParameters != null) {
			List<String> supportedFocusModes = cameraParameters.getSupportedFocusModes();
			currentFocusMode = FOCUS_MODE_AUTO;
			if (!containsFocusMode(currentFocusMode, supportedFocusModes)) {
				currentFocusMode = cameraParameters.getFocusMode();
			}
			if (SdkCompat.sdkAtLeast14)
				return FOCUS_MODE_AUTO;
			else
				return currentFocusMode;
		}
		return cachedFocusMode;
	}

	private void updateFocusIndicator() {
		if (!initialized || focusIndicator == null)
			return;
        // Idle shows start while a touch area exists and clears otherwise; focusing shows start;
        // success or fail shows the outcome, except that continuous-picture mode shows start.
        if (focusState == FOCUS_STATE_IDLE) {
            if (focusAreas != null)
                focusIndicator.showStart();
            else
                focusIndicator.clear();
        } else if (focusState == FOCUS_STATE_FOCUSING || focusState == FOCUS_STATE_FOCUS_SUCCESS) {
            focusIndicator.showStart();
        } else {
            if (FOCUS_MODE_CONTINUOUS_PICTURE.equals(currentFocusMode))
                focusIndicator.showStart();
            else if (focusState == FOCUS_STATE_SUCCESS)
                focusIndicator.showSuccess();
            else if (focusState == FOCUS_STATE_FAIL)
                focusIndicator.showFail();
        }
	}

	public final void resetTouchFocus() {
		Log.v("Camera_FocusManager", "resetTouchFocus");
		// Before initialize nothing is reset, focusAreas included.
		if (!initialized)
			return;
		if (focusIndicator != null)
			focusIndicator.resetTouchFocus();
		focusAreas = null;
	}

	private void calculateFocusArea(int focusSize, int meteringSize, float focusAreaSizeRatio, int x, int y,
			int width, int height, Rect rect) {
		int areaWidth = (int) (focusSize * focusAreaSizeRatio);
		int areaHeight = (int) (meteringSize * focusAreaSizeRatio);
		// Example: areaWidth 150 and a tap at x 20 in a 1080-wide view give 20 - 75 = -55, passed
		// to clamp with bounds 0 and 930, so left becomes 0.
		int left = CameraUtil.clamp(x - areaWidth / 2, 0, width - areaWidth);
		int top = CameraUtil.clamp(y - areaHeight / 2, 0, height - areaHeight);
		RectF rectF = new RectF(left, top, left + areaWidth, top + areaHeight);
		// The rectangle is mapped from view coordinates through mMatrix before it is written into
		// the output rect.
		mMatrix.mapRect(rectF);
		CameraUtil.rectFToRect(rectF, rect);
	}

	public final void cancelPendingFocus() {
		if (mHandler != null)
			mHandler.removeMessages(MSG_FOCUS_TIME);
	}

	public final void clearCachedFocusMode() {
		cachedFocusMode = null;
	}

	private static boolean containsFocusMode(String s, List<String> list) {
		// A null list, as from null parameters, counts as not supported.
		return list != null && list.indexOf(s) >= 0;
	}
}
