/*
 * Shows a focus indicator that can be moved to a touch point and switched between start, success
 * and fail drawables. initFocusDrawables must run first with three resource IDs; it creates the
 * inner view and doubles this layout's size. onTouch positions the layout and records whether
 * focus is touch-driven. showStart reads that flag to decide between hiding the view and animating
 * it. showSuccess and showFail schedule a hide on mHandler, and showStart cancels any such pending
 * hide.
 */
package com.renvozo.camera.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.renvozo.camera.util.CameraUtil;
import com.renvozo.library.util.Debug.Debug;

public class FocusLayout extends RelativeLayout implements FocusIndicator {
	
	private boolean touchFocus;
	
	public FocusLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public FocusLayout(Context context) {
		super(context);
	}
	
	private int[] focusDrawables;
	private View focusView;
	private Handler mHandler = new Handler();

	public final void initFocusDrawables(int[] drawableIDs) {
		// Exactly three IDs are needed, read by index as start, success and fail. Any other length
		// throws, and null leaves the layout unchanged.
		if (drawableIDs != null && drawableIDs.length != 3) {
			throw new ExceptionInInitializerError("init focus drawable error!!");
		}
		if (drawableIDs == null) {
			return;
		}

		focusDrawables = drawableIDs;
		// The inner view is created only once, so later calls replace the IDs but keep its size. A
		// zero first ID skips creation.
		if (focusView == null && focusDrawables != null && focusDrawables[0] != 0) {
			focusView = new View(getContext());
			// The intrinsic size is already in pixels for the screen's density.
			int focusViewWidth = getResources().getDrawable(focusDrawables[0]).getIntrinsicWidth();
			int focusViewHeight = getResources().getDrawable(focusDrawables[0]).getIntrinsicHeight();
			LayoutParams params = new LayoutParams(focusViewWidth, focusViewHeight);
			params.addRule(CENTER_IN_PARENT);
			addView(focusView, params);
			// The layout is made twice the indicator size so the 2x starting scale in showStart
			// fits. getLayoutParams must already return a RelativeLayout.LayoutParams, or the cast
			// fails.
			LayoutParams params2 = (LayoutParams) getLayoutParams();
			params2.width = 2 * focusViewWidth;
			params2.height = 2 * focusViewHeight;
			setLayoutParams(params2);
		}
	}

	private void setIndicatorBackground(int id) {
		if (focusView != null) {
			focusView.setBackgroundResource(id);
		}
	}

	@Override
	public void showStart() {
		if (focusDrawables == null) {
			return;
		}
		setIndicatorBackground(focusDrawables[0]);
		if (!touchFocus && focusView != null) {
			focusView.setVisibility(View.GONE);
		} else {
			// Removes every pending callback, including a delayed hide from an earlier success or
			// fail, so it cannot hide the new indicator.
			mHandler.removeCallbacksAndMessages(null);
			if (focusView != null) {
				focusView.clearAnimation();
				focusView.setVisibility(View.VISIBLE);
				AnimationSet anims = new AnimationSet(false);
				// Scales from twice to normal size about the view centre over 500 ms, while alpha
				// rises from 0.3 to 1 over 300 ms.
				ScaleAnimation scale = new ScaleAnimation(2.0f, 1.0f, 2.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5F,Animation.RELATIVE_TO_SELF, 0.5F);
				scale.setDuration(500);
				scale.setFillAfter(false);
				scale.setFillEnabled(false);
				anims.addAnimation(scale);
				AlphaAnimation alpha = new AlphaAnimation(0.3f, 1.0f);
				alpha.setDuration(300);
				alpha.setFillAfter(false);
				alpha.setFillEnabled(false);
				anims.addAnimation(alpha);
				focusView.startAnimation(anims);
			}
		}
		Debug.d("Camera_FocusLayout" ,"---------- showStart");
	}

	@Override
	public void showSuccess() {
		if (focusDrawables == null) {
			return;
		}
		setIndicatorBackground(focusDrawables[1]);
		hideFocusDelayed();
		Debug.d("Camera_FocusLayout" , "---------- showSuccess");
	}

	@Override
	public void showFail() {
		if (focusDrawables == null) {
			return;
		}
		setIndicatorBackground(focusDrawables[2]);
		hideFocusDelayed();
		Debug.d("Camera_FocusLayout" , "---------- showFail");
	}

	@Override
	public void clear() {
		if (focusView != null) {
			focusView.setBackgroundDrawable(null);
			Debug.d("Camera_FocusLayout" , "---------- clear");
		}
	}
	
	@Override
	public void onTouch(float x, float y, int previewWidth, int previewHeight, boolean touchFocus) {
		this.touchFocus = touchFocus;
		LayoutParams layoutParams = (LayoutParams) getLayoutParams();
		// Margins centre the layout on (x, y), with CameraUtil.clamp given the bounds -(width / 2)
		// and the preview size. When the box passes the right or bottom edge, that margin goes
		// negative; for example, width 200, x 1000 and previewWidth 1080 give right = 1080 - 1100
		// = -20.
		int left = CameraUtil.clamp((int) (x - getWidth() / 2), -(getWidth() / 2), previewWidth);
		int top = CameraUtil.clamp((int) (y - getHeight() / 2), -(getHeight() / 2), previewHeight);
		int right = 0;
		int bottom = 0;
		if (x + getWidth() / 2 > previewWidth) {
			right = (int) (previewWidth - (x + getWidth() / 2));
		}
		if (y + getHeight() / 2 > previewHeight) {
			bottom = (int) (previewHeight - (y + getHeight() / 2));
		}
		layoutParams.setMargins(left, top, right, bottom);
		// Centering is switched off so the margins take effect.
		layoutParams.getRules()[CENTER_IN_PARENT] = 0;
		requestLayout();
	}

	@Override
	public void resetTouchFocus() {
		// Restores centering and zero margins in place without requesting layout, so the change
		// shows at the next layout pass.
		LayoutParams layoutParams = (LayoutParams) getLayoutParams();
		layoutParams.getRules()[CENTER_IN_PARENT] = TRUE;
		layoutParams.setMargins(0, 0, 0, 0);
	}

	private void hideFocusDelayed() {
		// Runs on the looper of the thread that constructed the layout, 300 ms after success or
		// fail.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				if (focusView != null) {
					focusView.clearAnimation();
					focusView.setBackgroundDrawable(null);
					focusView.setVisibility(View.GONE);
				}
			}
		}, 300);
	}
}
