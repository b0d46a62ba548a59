/*
 * Process-wide singleton that owns one open camera device, so callers share it instead of
 * reopening it. The constructor reads camera info once and picks the first back and first front
 * camera. acquireCamera opens the device or returns the one already held. release either frees it
 * at once or, while a release deadline lies ahead, stops preview and posts a delayed message on a
 * background HandlerThread that frees it later unless it was reacquired. Opens and releases are
 * logged to a short history that is dumped on a double open.
 */
package com.renvozo.camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.renvozo.camera.event.CameraOpenFailEvent;
import com.renvozo.library.util.Debug.Debug;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class CameraHolder {
	private CameraManager.CameraDevice mCameraDevice;
	/**
	 * Time in ms before which release only stops preview and defers freeing; zero means free at
	 * once.
	 */
	private long releaseDeadline;
	private final Handler mHandler;
	/**
	 * True between a successful open and the next release; the deferred handler frees the device
	 * only while this stays false.
	 */
	private boolean opened;

	private int cameraCount;
	private int currentCameraId = -1;
	private int backCameraId = -1;
	private int frontCameraId = -1;
	
    private Camera.CameraInfo[] cameraInfos;
    private Camera.CameraInfo backCameraInfo;
    private Camera.CameraInfo frontCameraInfo;
	
	/**
	 * 记录每次打开或释放相机时的状态和调用栈，重复打开时输出，用于排查问题。
	 */
    private static final class StateRecord {
        long time;
        int id;
        String stateText;
        String[] stackTrace;
    }
    private static ArrayList<StateRecord> stateRecords = new ArrayList<StateRecord>();
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	/**
	 * Appends the id, device text and current stack; once more than 10 records exist the oldest is
	 * dropped first, so with 11 stored, remove leaves 10 and add makes 11 again.
	 */
	private static synchronized void recordState(int id, CameraManager.CameraDevice cameraDevice) {
	    StateRecord state = new StateRecord();
	    state.time = System.currentTimeMillis();
	    state.id = id;
	    if (cameraDevice == null) {
	        state.stateText = "(null)";
	    } else {
	        state.stateText = cameraDevice.toString();
	    }
	    StackTraceElement[] st = Thread.currentThread().getStackTrace();
	    String[] ss = new String[st.length];
	    for (int i = 0; i < st.length; i++) {
	        ss[i] = st[i].toString();
	    }
	    state.stackTrace = ss;
	    
	    if (stateRecords.size() > 10) {
	        stateRecords.remove(0);
	    }
	    stateRecords.add(state);
	}
	private static synchronized void dumpStates() {
	    for (int i = stateRecords.size() - 1; i >= 0 ; i--) {
	        StateRecord state = stateRecords.get(i);
	        String time = dateFormat.format(new Date(state.time));
	        
	        Log.d(LOG_TAG, "State " + i + " at " + time);
	        Log.d(LOG_TAG, "mCameraId = " + state.id + ", mCameraDevice = " + state.stateText);
	        Log.d(LOG_TAG, "Stack:");
	        for (int j = 0; j < state.stackTrace.length; j++) {
	            Log.d(LOG_TAG, "  " + state.stackTrace[j]);
	        }
	    }
	}

	
	private static Camera.CameraInfo[] cachedCameraInfos;
	private static CameraManager.CameraDevice[] cameraDevices;
	
	private static final String LOG_TAG = "Camera_CameraHolder";

	private static CameraHolder instance;

	public static synchronized CameraHolder getInstance() {
		if (instance == null) {
			instance = new CameraHolder();
		}
		return instance;
	}

	private final class CameraHandler extends Handler {
		CameraHandler(Looper looper) {
			super(looper);
		}

		@Override
		public final void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Locks the same monitor as the synchronized methods, so a deferred release cannot
				// interleave with openCamera; if the camera was reacquired meanwhile, opened is
				// true and nothing is freed.
				synchronized (CameraHolder.this) {
					if (!opened) {
						release();
					}
				}
				break;
			}
		}
	}

	private CameraHolder() {
		HandlerThread ht = new HandlerThread("CameraHolder");
		ht.start();
		mHandler = new CameraHandler(ht.getLooper());
        
        try {
            if (cachedCameraInfos != null) {
                cameraCount = cachedCameraInfos.length;
                cameraInfos = cachedCameraInfos;
            } else {
                cameraCount = Camera.getNumberOfCameras();
                cameraInfos = new Camera.CameraInfo[cameraCount];
                for(int i = 0; i < cameraCount; i++) {
                    cameraInfos[i] = new Camera.CameraInfo();
                    Camera.getCameraInfo(i, cameraInfos[i]);
                }
            }
            
            // Keeps the first back and first front camera found; later cameras with the same
            // facing are ignored.
            for(int i = 0; i < cameraCount; i++) {
                if(backCameraId == -1 && cameraInfos[i].facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    backCameraId = i;
                    backCameraInfo = cameraInfos[i];
                } else if(frontCameraId == -1 && cameraInfos[i].facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    frontCameraId = i;
                    frontCameraInfo = cameraInfos[i];
                }                
            }
        } catch (Exception e) {
            e.printStackTrace();
            // When reading camera info throws, ids 0 and 1 are assumed, so hasBackCamera and
            // hasFrontCamera both report true.
            backCameraId = 0;
            frontCameraId = 1;
        }
	}

	public final CameraManager.CameraDevice getCameraDevice() {
		return mCameraDevice;
	}
	
	public final int getNumberOfCameras() {
	    return cameraCount;
	}
	
	public final Camera.CameraInfo[] getCameraInfos() {
	    return cameraInfos;
	}

	private synchronized CameraManager.CameraDevice openCamera(int cameraId)
			throws CameraException {
		// Recorded before the double-open check so the dump includes this call.
		recordState(cameraId, mCameraDevice);
		if (opened) {
			Log.e(LOG_TAG, "double open");
			dumpStates();
		}
		Debug.d(LOG_TAG, "open camera id = " + cameraId);
		// 第一次的时候需要检查 是否已经打开Camera 并且 前后摄像的id和当前第的id不一样 需要开关两次前后摄像头的时候才会走到这个逻辑
		if (mCameraDevice != null && currentCameraId != cameraId) {
			mCameraDevice.release();
			mCameraDevice = null;
			currentCameraId = -1;
		}
        // 第一次打开摄像头的时候 或者 前后摄像头开关的时候会走到这个逻辑
		if (mCameraDevice == null) {
			try {
				Log.v(LOG_TAG, "open camera " + cameraId);
				// Without cached infos the device is opened through CameraManager; with them it is
				// taken from the static cameraDevices array by index.
				if (cachedCameraInfos == null) {
                    mCameraDevice = CameraManager.getInstance().openDevice(
                            cameraId);
				} else {
				    if (cameraDevices == null) {
                        EventBus.getDefault().post(new CameraOpenFailEvent());
				    }
					mCameraDevice = cameraDevices[cameraId];
				}
				currentCameraId = cameraId;
			} catch (RuntimeException e) {
				Debug.e(LOG_TAG, "fail to connect Camera", e);
				EventBus.getDefault().post(new CameraOpenFailEvent());
				return null;
			}
			// Saved so a later reconnect of the same device can restore them.
			parameters = mCameraDevice.getParameters();
		} else {
			// Same id still held after a deferred release: reconnect and reapply saved parameters
			// instead of opening again; a failed reconnect posts the failure event but continues.
			try {
				mCameraDevice.reconnect();
			} catch (IOException e) {
				Debug.e(LOG_TAG, "reconnect failed.");
				EventBus.getDefault().post(new CameraOpenFailEvent());
			}
			mCameraDevice.setParameters(parameters);
		}

		opened = true;
		// Cancels any pending deferred release so it cannot free the device just reopened.
		mHandler.removeMessages(1);
		releaseDeadline = 0;
		return mCameraDevice;
	}

	public final synchronized CameraManager.CameraDevice acquireCamera(int cameraId) {
		try {
			// When already open, the held device is returned even if cameraId differs.
			if (!opened) {
				return openCamera(cameraId);
			} else {
				return mCameraDevice;
			}
		} catch (Exception e) {
			EventBus.getDefault().post(new CameraOpenFailEvent());
			return null;
		}
	}

	private Camera.Parameters parameters;

	public final synchronized void release() {
		recordState(currentCameraId, mCameraDevice);
		if (mCameraDevice == null) {
			return;
		}
		Debug.d(LOG_TAG, "release");
		final long now = System.currentTimeMillis();
		// Example: deadline 500 ms ahead, so preview stops and message 1 fires in 500 ms; the
		// handler then calls release again, now is past the deadline, and the device is freed.
		if (now < releaseDeadline) {
			if (opened) {
				opened = false;
				mCameraDevice.stopPreview();
			}
			mHandler.sendEmptyMessageDelayed(1, releaseDeadline - now);
		} else {
			// Full release clears all per-device state so the next open starts fresh.
			opened = false;
			mCameraDevice.release();
			mCameraDevice = null;
			parameters = null;
			currentCameraId = -1;
		}
	}

	
	public final int getBackCameraId() {
	    return backCameraId;
	}
	
	public final int getFrontCameraId() {
	    return frontCameraId;
	}
	
	public final boolean hasFrontCamera() {
	    if(frontCameraId != -1) {
	        return true;
	    } else
	        return false;
	}
	
	public final boolean hasBackCamera() {
        if(backCameraId != -1) {
            return true;
        } else
            return false;
    }
	
	public final Camera.CameraInfo getFrontCameraInfo() {
	    return frontCameraInfo;
	}

    public final Camera.CameraInfo getBackCameraInfo() {
        return backCameraInfo;
    }

}
