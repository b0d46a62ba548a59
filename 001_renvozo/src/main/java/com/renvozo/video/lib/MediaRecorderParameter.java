/*
 * Public, mutable recorder defaults (640x480 NV21 frames at 24 fps) that a caller may overwrite
 * before handing the object to the recorder.
 */
package com.renvozo.video.lib;

import android.graphics.ImageFormat;

/**
 * What the native recorder is set up with: the frame size and format of the preview frames it
 * gets, and the camera's frame rate. prepareRecorder replaces the size with the chosen preview
 * size.
 */
public class MediaRecorderParameter {
    public int FrameWidth = 640;
    public int FrameHeight = 480;
    /**
     * An NV21 frame takes width*height*3/2 bytes, which is why the tests size their 1280x720
     * frames as 1280*720*3/2.
     */
    public int FrameFormat = ImageFormat.NV21;
    public int device_fps = 24;
}
