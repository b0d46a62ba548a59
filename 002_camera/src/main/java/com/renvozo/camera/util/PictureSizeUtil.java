/*
 * Chooses and caches camera preview and picture sizes for whichever camera is currently open.
 * getSortedPreviewSizes and getSortedPictureSizes first read a list cached per camera side in
 * CameraSetting. Only when that cache is empty do they build the list from CameraManager's
 * supported sizes, sort it by largest area and store it back. matchPreviewSize picks one size from
 * such a list for a target width/height ratio. parseSupportedSizes and formatSupportedSizes
 * convert a size list to and from a "WIDTHXHEIGHT;" string.
 */
package com.renvozo.camera.util;

import android.hardware.Camera;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.renvozo.camera.CameraApplication;
import com.renvozo.camera.CameraManager;
import com.renvozo.camera.CameraSize;
import com.renvozo.camera.model.CameraConfig;
import com.renvozo.camera.model.CameraSetting;
import com.renvozo.library.util.Debug.Debug;
import com.renvozo.library.util.StringUtils;
import com.renvozo.library.util.device.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 图片规格相关工具函数
 */
public final class PictureSizeUtil {

	private static final String TAG = "Camera_PictureSizeUtil";

	/**
	 * Orders by descending area, so 1920x1080 (2073600) sorts before 1280x720 (921600).
	 */
	private static final Comparator<CameraSize> LARGEST_AREA_FIRST = new Comparator<CameraSize>() {
		@Override
		public int compare(CameraSize lhs, CameraSize rhs) {
			return rhs.width * rhs.height - lhs.width * lhs.height;
		}
	};
	
	public static ArrayList<CameraSize> getSortedPreviewSizes() {
		// The cache is keyed by front versus back camera, so switching cameras reads a different
		// list.
		ArrayList<CameraSize> previewSizeList = CameraSetting.getCameraPreviewSizeList(CameraManager.getInstance().isFrontCameraOpen());
		if(previewSizeList == null) {
			List<Camera.Size> list = CameraManager.getInstance().getSupportedPreviewSizes();
			// Returns null without caching anything, so a later call queries the camera again.
			if(list == null || list.size() == 0) return null;
			previewSizeList = new ArrayList<CameraSize>();
			for(Camera.Size size : list) {
				previewSizeList.add(new CameraSize(size.width, size.height));
			}
			
			Collections.sort(previewSizeList, LARGEST_AREA_FIRST);
			CameraSetting.setCameraPreviewSizeList(CameraManager.getInstance().isFrontCameraOpen(), previewSizeList);
		}
		return previewSizeList;
	}	

    public static CameraSize matchPreviewSize(ArrayList<CameraSize> sizeList, double ratio){
        if(sizeList == null) return null;
        // These model-specific overrides return fixed sizes before the list is searched at all.
        if("Lenovo A788t".equals(Build.MODEL) && CameraManager.getInstance().isBackCameraOpen())
        {
        	return new CameraSize(640, 480);
       	
        }else if("ASUS_T00F".equals(Build.MODEL) && CameraManager.getInstance().isFrontCameraOpen() && Math.abs(ratio - 1.333334) < 0.05)
        {
        	return new CameraSize(1024, 768);
        }

        CameraSize biggest = null;
        // The shorter screen side is used only by the closest-height fallback below.
        int height=Math.min(DeviceUtils.getScreenWidth(CameraApplication.getBaseApplication()), DeviceUtils.getScreenHeight(CameraApplication.getBaseApplication()));
        if(height <= 0)
        	height=DeviceUtils.getScreenHeight(CameraApplication.getBaseApplication());
        for(CameraSize size : sizeList){
            double curRatio = (double)size.width / size.height;
            // A difference of at most 0 means an exact ratio match, and the height must be at
            // least 400. CameraConfig.isPreviewSizesOderByAsc decides whether the first or the
            // last match wins.
            if(Math.abs(curRatio - ratio) <= 0 && (size.height-400)>= 0){
                    biggest = size;
                    // 非升序时取第一个匹配项，升序时取最后一个匹配项
                    if(!CameraConfig.isPreviewSizesOderByAsc) break; 
            }
        }

        if(biggest == null){
            for(CameraSize size : sizeList){
                double curRatio = (double)size.width / size.height;
                // Second pass with a 0.05 tolerance, so 1366x768 (about 1.7786) matches a 16:9
                // target of 1.7778.
                if( Math.abs(curRatio - ratio) <= 0.05 && (size.height - 400) >= 0){
                        biggest = size;
                        // 非升序时取第一个匹配项，升序时取最后一个匹配项
                        if(!CameraConfig.isPreviewSizesOderByAsc) break; 
                }
            }
        }

        // Last resort ignores both ratio and height limit and picks the height nearest the
        // screen's short side. On ties the earlier entry wins, and null comes back only for an
        // empty list.
        if(biggest == null){
            Log.w(TAG, "No preview size match the aspect ratio");
            double disSize = Double.MAX_VALUE;
            for(CameraSize size : sizeList){
                if(Math.abs(size.height - height) < disSize){
                    biggest = size;
                    disSize = Math.abs(size.height-height);
                }
            }
        }
        return biggest;
    }
	
	public static ArrayList<CameraSize> getSortedPictureSizes() {
		boolean frontCameraOpen = CameraManager.getInstance().isFrontCameraOpen();
		ArrayList<CameraSize> pictureSizeList = CameraSetting.getCameraPictureSizeList(frontCameraOpen);
		if(pictureSizeList == null) {
			// 1.取出所有PictureSize
			List<Camera.Size> list = CameraManager.getInstance().getSupportedPictureSizes();
			if(list == null || list.size() == 0) return null;
			pictureSizeList = new ArrayList<CameraSize>();
			// 2.取出所有PreviewSize,并保存成cameraRatios 
			//   => 用于判断PictureSize与PreviewSize的比例一致
			List<Camera.Size> previewList = CameraManager.getInstance().getSupportedPreviewSizes();
			// Returns null uncached when there are no preview sizes, because picture ratios are
			// checked against them.
			if(previewList == null || previewList.size() == 0) return null;
			List<Float> cameraRatios = new ArrayList<Float>();
			for(Camera.Size size : previewList) {
				// Ratios are kept as float so that contains below can compare them by exact Float
				// equality.
				cameraRatios.add((float)size.width / size.height);  	
			}
			
			// 3.过滤PictureSize
			for(Camera.Size size : list) {
				CameraSize cameraSize = new CameraSize(size.width, size.height);
				// 前置相机丢弃高度小于480的尺寸，后置相机丢弃高度小于720的尺寸
				if((frontCameraOpen && size.height < 480) || (!frontCameraOpen && size.height < 720)){
					continue;
				}
				if(cameraSize.pictureSize != 0 
						&& !TextUtils.isEmpty(cameraSize.ratio)) {
					float ratio = (float)cameraSize.width / cameraSize.height;
					// Only roughly 4:3 or 16:9 shapes are kept.
					if(Math.abs(ratio - 1.333334) < 0.05 
							|| Math.abs(ratio - 1.777778) < 0.05) {
						// 与某个PreviewSize比例一致
						if(cameraRatios.contains(ratio)) {
							// 去掉重复尺寸
							boolean found = false;
							// A size is dropped when an earlier kept entry has the same
							// pictureSize and ratio values.
							for(int i=0; i<pictureSizeList.size(); ++i) {
								try {
									CameraSize cs = pictureSizeList.get(i);
									if(cs != null) {
										if(cs.pictureSize == cameraSize.pictureSize 
												&& cs.ratio.equals(cameraSize.ratio)) {
											found = true;
											break;
										}
									}
								} catch(Exception e) {
									Debug.w(e);
								}
							}
							if(!found) {
								pictureSizeList.add(cameraSize);
							}
						}
					}
				}
			}

			// 4. 按照照片尺寸从大->小 排序
			Collections.sort(pictureSizeList, LARGEST_AREA_FIRST);
			CameraSetting.setCameraPictureSizeList(CameraManager.getInstance().isFrontCameraOpen(), pictureSizeList);
		}
		return pictureSizeList;
	}
	
	public static boolean isSameRatio(float ratio1, float ratio2) {
		
		return Math.abs(ratio1 - ratio2) < 0.05;
	}
	
	/**
	 * 将string解析成SupportedSize
	 */
	public static ArrayList<CameraSize> parseSupportedSizes(String sizesString) {
		Debug.d(TAG, "String2SupportedSize sizesString = " + sizesString);
		ArrayList<CameraSize> pictureSizeList = new ArrayList<CameraSize>();
		try {
			// Null or empty input yields an empty list, not null.
			if(sizesString == null || sizesString.length() == 0) return pictureSizeList;
			// Entries are split on ";" and dimensions on uppercase "X", so "1920X1080;1280X720;"
			// gives two sizes. The trailing empty entry is discarded by split.
			String[] entries = sizesString.split(";");
			Debug.d(TAG, "String2SupportedSize entries = " + entries[0]);
			if(entries != null && entries.length > 0) {
				for(String s : entries) {
					String[] parts = s.split("X");
					Debug.d(TAG, "String2SupportedSize parts = " + parts[0]);
					// Entries that do not split into exactly two parts are skipped.
					if(parts != null && parts.length==2) {
						pictureSizeList.add(new CameraSize(StringUtils.string2Int(parts[0]), StringUtils.string2Int(parts[1])));
					}
				}
			}
		} catch (Exception e) {
			// Any exception stops parsing, and the sizes parsed so far are still returned.
			e.printStackTrace();
		}
		return pictureSizeList;
	}
	
	/**
	 * 将SupportedSize转成string
	 */
	public static String formatSupportedSizes(ArrayList<CameraSize> pictureSizeList) {
		if(pictureSizeList == null) return "";
		StringBuilder sb = new StringBuilder();
		for(CameraSize size : pictureSizeList) {
			Debug.d(TAG, "SupportedSize2String size.mWidth = " + size.width
				+ " size.mHeight = " + size.height);
			// Every entry gets a trailing ";", which parseSupportedSizes accepts when reading the
			// string back.
			sb.append(size.width).append("X").append(size.height).append(";");
		}
		return sb.toString();
	}
}
