/*
 * Static wrappers over native media operations: joining files into one preview output together
 * with a first-frame image path, cutting a span given in seconds, and removing sound from an MP4.
 */
package com.renvozo.video.lib.player;

public final class MediaEncoder {
    static {
        System.loadLibrary("ffmpeg");
        System.loadLibrary("engine");
        // native_init is itself native, so it can only run after both libraries have loaded.
        native_init();
    }
    
    private static final String TAG = MediaEncoder.class.getName();
    
    public static boolean concatFile2(String[] inputArr, String firstFrameImagePath,
            String previewVideoOutputPath) {
		return native_ConcatFile2(inputArr, firstFrameImagePath, previewVideoOutputPath);
	}

    public static native boolean removeMP4Sound(String inputFile, String outputFile);
    
    public static boolean cutFile(String inputFile, float startSec,
			float endSec, String outputFile) {
		return native_CutFile(inputFile, startSec, endSec, outputFile);
	}
    
    private static native boolean native_CutFile(String in_path, float start_s, float stop_s, String out_path);
        
    private static final native boolean native_ConcatFile2(String[] inputArr, String firstFrameImagePath, 
			String previewVideoOutputPath);
    
    private static final native void native_init();
    
}
