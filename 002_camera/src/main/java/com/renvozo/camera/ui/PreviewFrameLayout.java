/*
 * Hosts the camera preview in a RelativeLayout and resizes itself to a preview aspect ratio. The
 * constructor adds a full-size black cover view, and an add*View method then adds the chosen
 * preview surface, keeping the focus indicator above it. onSizeChanged records the first measured
 * size once. setAspectRatio combines that size with the ratio and CameraConfig's layout mode to
 * rewrite this view's own layout params. Crop mode may grow the view past its parent and keep the
 * overflow in offset, while inside mode shrinks it to fit and posts the new size on EventBus.
 */
package com.renvozo.camera.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.RelativeLayout;

import com.renvozo.camera.CameraApplication;
import com.renvozo.camera.event.PreviewFrameLayoutEvent;
import com.renvozo.camera.gl.GLTextureView;
import com.renvozo.camera.model.CameraConfig;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.device.DeviceUtils;

import de.greenrobot.event.EventBus;

public class PreviewFrameLayout extends RelativeLayout{
	private SurfaceView surfaceView;
	private GLTextureView gLTextureView;
	private TextureView textureView;
	private GLSurfaceView gLSurfaceView;
	private FocusIndicator focusIndicator;
	private View coverView;
	private FaceView faceView;

	private double aspectRatio;
	/**
	 * Mode used by the last setAspectRatio call; comparing it with CameraConfig.mPreviewLayout
	 * lets a mode change alone force a relayout.
	 */
	private CameraConfig.PREVIEW_LAYOUT previewLayout = CameraConfig.PREVIEW_LAYOUT.CROP;

	/**
	 * First size this view was given, set once by onSizeChanged; it stays 0,0 until then, and
	 * setAspectRatio lays nothing out while either side is zero.
	 */
	private Point previewSize = new Point();
	private boolean sizeRecorded = false;
	/**
	 * Half of how far the crop layout grew past the recorded size on each axis, which is the
	 * amount hidden on each side.
	 */
	private Point offset = new Point();

    public PreviewFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

		// Added first, so preview views added later draw above it until showCoverView brings it
		// forward.
		coverView = new View(context);
		coverView.setBackgroundColor(Color.BLACK);
		addView(coverView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// previewSize is still zero here, so this call only stores the screen's width-to-height
		// ratio and the current mode.
		setAspectRatio((float) DeviceUtils.getScreenWidth(CameraApplication.getBaseApplication()) / DeviceUtils.getScreenHeight(CameraApplication.getBaseApplication()));
    }

	/**
	 * gl渲染时候的操作
	 */
	public void addGLSurfaceView() {
		gLSurfaceView = new GLSurfaceView(getContext());
		addView(gLSurfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if(focusIndicator != null) {
			((View)focusIndicator).bringToFront();
		}
	}

	public void addSurfaceView() {
		surfaceView = new SurfaceView(getContext());
		addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if(focusIndicator != null) {
			((View)focusIndicator).bringToFront();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void addTextureView() {
		textureView = new TextureView(getContext());
		addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if(focusIndicator != null) {
			((View)focusIndicator).bringToFront();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void addGLTextureView() {
		gLTextureView = new GLTextureView(getContext());
		addView(gLTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if(focusIndicator != null) {
			((View)focusIndicator).bringToFront();
		}
	}

	public GLTextureView getGLTextureView() {
		return gLTextureView;
	}

	public TextureView getTextureView() {
		return textureView;
	}

	public SurfaceView getSurfaceView() {
		return surfaceView;
	}

	public GLSurfaceView getGLSurfaceView() {
		return gLSurfaceView;
	}

	public FaceView getFaceView() {
		return faceView;
	}

	public FocusIndicator getFocusIndicator() {
		// Lazily creates a full-size FocusLayout on first call; after that setFocusIndicator
		// throws, so a custom indicator has to be set before any call here.
		if (focusIndicator == null) {
			focusIndicator = new FocusLayout(getContext());
			addView((View) focusIndicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		return focusIndicator;
	}

	public void setFocusIndicator(final FocusIndicator indicator) {
		if (focusIndicator == null) {
			focusIndicator = indicator;
		} else {
			throw new ExceptionInInitializerError("FocusIndicator has inited");
		}
	}

	public void showCoverView() {
		coverView.bringToFront();
		coverView.setVisibility(View.VISIBLE);
	}

	public View getCoverView() {
		return coverView;
	}

    public void setAspectRatio(double ratio) {
        if (ratio <= 0.0) {
            throw new IllegalArgumentException();
        }

		// Skips the relayout when the stored ratio already equals ratio and the mode has not
		// changed.
		if(aspectRatio == ratio && previewLayout == CameraConfig.mPreviewLayout) {
			return;
		}
		Debug.d("Camera_PreviewFrameLayout", "setAspectRatio ratio = " + ratio);
		// In landscape the inverse is stored; the sizing below always treats aspectRatio as width
		// over height.
		if (CameraConfig.isScreenOrientationPortrait) {
			aspectRatio = ratio;
		} else {
			aspectRatio = 1 / ratio;
		}
		previewLayout = CameraConfig.mPreviewLayout;

		if (previewSize.x == 0 || previewSize.y == 0) {
			return;
		}

		int width = previewSize.x;
		int height = previewSize.y;

        if (CameraConfig.mPreviewLayout == CameraConfig.PREVIEW_LAYOUT.CROP) {
			// 裁切掉上下黑边 或者是没有黑边
			if(textureView == null || indexOfChild(textureView) == -1) {
				// The cast requires the parent to be a RelativeLayout, or it throws
				// ClassCastException.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
				layoutParams.width = LayoutParams.MATCH_PARENT;
				layoutParams.height = LayoutParams.MATCH_PARENT;
				layoutParams.topMargin = 0;
				layoutParams.bottomMargin = 0;
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
				setLayoutParams(layoutParams);
			} else {
				int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
				int heightPadding = this.getPaddingTop() + this.getPaddingBottom();
				int previewWidth = width - widthPadding;
				int previewHeight = height - heightPadding;
				//按比例放大高度，超出部分裁剪上下
				if (previewWidth > previewHeight * aspectRatio) {
					previewHeight = (int) (previewWidth / aspectRatio + 0.5);
				} else {
					//按比例放大宽度，超出部分裁剪左右
					previewWidth = (int) (previewHeight * aspectRatio + 0.5);
				}
				previewWidth += widthPadding;
				previewHeight += heightPadding;
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
				layoutParams.width = previewWidth;
				layoutParams.height = previewHeight;
				// In that example leftMargin is (1440-1080)/2=180 and topMargin 0; negative
				// margins of 180 on both sides centre the wider frame, so 180 pixels spill past
				// each edge.
				int leftMargin = (previewWidth - previewSize.x)/2;
				int topMargin = (previewHeight - previewSize.y)/2;
				offset.x = leftMargin;
				offset.y = topMargin;
				layoutParams.leftMargin = -leftMargin;
				layoutParams.rightMargin = -leftMargin;
				layoutParams.topMargin = -topMargin;
				layoutParams.bottomMargin = -topMargin;
				setLayoutParams(layoutParams);
			}
        } else if (CameraConfig.mPreviewLayout == CameraConfig.PREVIEW_LAYOUT.INSIDE) {
			// 全画面显示
			int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
			int heightPadding = this.getPaddingTop() + this.getPaddingBottom();
			int previewWidth = width - widthPadding;
			int previewHeight = height - heightPadding;
			// Shrinks the long side so the whole frame fits. With the same 1080x1920 and 0.75,
			// height becomes (int)(1080/0.75+0.5)=1440, giving 1080x1440.
			if (previewWidth > previewHeight * aspectRatio) {
				previewWidth = (int) (previewHeight * aspectRatio + 0.5);
			} else {
				previewHeight = (int) (previewWidth / aspectRatio + 0.5);
			}
			previewWidth += widthPadding;
			previewHeight += heightPadding;
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
			layoutParams.width = previewWidth;
			layoutParams.height = previewHeight;
			// Margins and centring left by an earlier crop layout are cleared.
			layoutParams.leftMargin = 0;
			layoutParams.rightMargin = 0;
			layoutParams.topMargin = 0;
			layoutParams.bottomMargin = 0;
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
			// The frame is pinned to the parent's top and centred horizontally, so any leftover
			// space falls below it.
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
			setLayoutParams(layoutParams);
			Debug.e("Camera_PreviewFrameLayout", "previewWidth = " + previewWidth + " previewHeight = " + previewHeight);
			// Subscribers get the padded width and height, 1080x1440 in the example above.
			EventBus.getDefault().post(new PreviewFrameLayoutEvent(previewWidth, previewHeight));
		}
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		//只让取第一次尺寸
		super.onSizeChanged(w, h, oldw, oldh);
		// Only the first size is kept, so the resizes that setAspectRatio itself causes don't feed
		// back into later calculations.
		if (!sizeRecorded) {
			sizeRecorded = true;
			previewSize.x = w;
			previewSize.y = h;
		}
	}

	public Point getOffset() {
		// Returns the live Point that setAspectRatio updates, not a copy.
		return offset;
	}
}
