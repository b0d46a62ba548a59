/*
 * Turns error, task-start and task-finish events into NdkCallback objects and posts each one to
 * the main looper. There the shared NdkEncodeListener instance passes it to its observers. Each
 * method returns at once, so observers run later, on the UI thread, in the order the events were
 * posted.
 */
package com.renvozo.video.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MediaRecorderCallBack {

    
    private final static String TAG = MediaRecorderCallBack.class
            .getSimpleName();

    private static final boolean VERBOSE = false;
    public final static int ERROR_NULL_POINTER = 1;
    public final static int ERROR_FILE_PATH = 2;
    public static final int EMPTY_DATA_ENCODE = 3;
    public static final int ERROR_INIT_MEDIA_RECORDER = 4;

    private static final Handler UIHANDLER = new Handler(Looper.getMainLooper());
    public static Context context = null;

    /**
     * isNewTask and isFinish stay false and taskId stays 0, so observers tell errors apart by
     * isFromError.
     */
    public static void error(final int code, final String error) {
        UIHANDLER.post(new Runnable() {
            public final void run() {
                NdkCallback cb = new NdkCallback();
                cb.isFromError = true;
                cb.code = code;
                cb.error = error;
                NdkEncodeListener.getInstance().notifyObservers(cb);
            }
        });
    }

    /**
     * The int taskId widens into the callback's long taskId; code and error keep their defaults.
     */
    public static void finish(final int taskId) {
        UIHANDLER.post(new Runnable() {
            public final void run() {
                NdkCallback cb = new NdkCallback();
                cb.isFromError = false;
                cb.taskId = taskId;
                cb.isNewTask = false;
                cb.isFinish = true;
                NdkEncodeListener.getInstance().notifyObservers(cb);
            }
        });
    }

    /**
     * The mirror of finish: isNewTask is true and isFinish false, while code and error keep their
     * defaults.
     */
    public static void started(final int taskId) {
        UIHANDLER.post(new Runnable() {
            public final void run() {
                NdkCallback cb = new NdkCallback();
                cb.isFromError = false;
                cb.isNewTask = true;
                cb.isFinish = false;
                cb.taskId = taskId;
                NdkEncodeListener.getInstance().notifyObservers(cb);
            }
        });
    }

}
