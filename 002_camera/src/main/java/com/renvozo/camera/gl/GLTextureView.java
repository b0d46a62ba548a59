/*
 * A TextureView that registers itself as its own SurfaceTextureListener in the constructor and
 * forwards each surface event to a second listener set later through setMtSurfaceTextureListener.
 * Events that arrive before that listener is set are dropped. The one exception is destruction,
 * which then answers true so the view releases the SurfaceTexture. Calling
 * onSurfaceTextureAvailable by hand lets a listener attached after the surface already exists
 * still receive it.
 */
package com.renvozo.camera.gl;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The TextureView the filter engine renders into. Its surface callbacks go to the listener given
 * to setMtSurfaceTextureListener; onSurfaceTextureAvailable can be called again by hand.
 */
public class GLTextureView extends TextureView implements TextureView.SurfaceTextureListener {

	private SurfaceTextureListener mListener;

	public GLTextureView(Context context) {
		this(context, null);
	}

	public GLTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A later outside call to setSurfaceTextureListener would replace this registration and
		// stop all forwarding.
		setSurfaceTextureListener(this);
	}

	public void setMtSurfaceTextureListener(SurfaceTextureListener listener) {
		mListener = listener;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (mListener != null) {
			mListener.onSurfaceTextureAvailable(surface, width, height);
		}
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		if (mListener != null) {
			mListener.onSurfaceTextureSizeChanged(surface, width, height);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		return mListener == null || mListener.onSurfaceTextureDestroyed(surface);
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		if (mListener != null) {
			mListener.onSurfaceTextureUpdated(surface);
		}
	}
}
