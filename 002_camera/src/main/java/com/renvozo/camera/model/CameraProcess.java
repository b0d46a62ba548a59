package com.renvozo.camera.model;

import com.renvozo.camera.CameraSize;

import java.util.ArrayList;

/**
 * 抽离出一些可能开发时需要的方法的回调
 * 以CameraProcess对外作为接口
 */
public interface CameraProcess {
	
	/**
	 * 相机开启之前调用
	 * 사진기가 오픈되기 전 호출
	 */
	public void beforeOpenCamera();
	
	/**
	 * 相机开启之后调用
	 * 사진기 오픈된 후 호출
	 */
	public void afterOpenCamera();
	
	/**
	 * 相机关闭之前调用
	 * 사진기가 닫기 전에 호출
	 */
	public void beforeCloseCamera();
	
	/**
	 * 相机关闭之后调用
	 *  사진기가 닫힌 후 호출
	 */
	public void afterCloseCamera();
	
	/**
	 * 相机进行startPreview之前调用
	 * 미리보기 시작하기 전에 사진기가 호출(startPreview)
	 */
	public void beforeStartPreview();

	/**
	 * 相机进行startPreview之后调用
	 * 미리보기 시작한 후 사진기가 호출(startPreview)
	 */
	public void afterStartPreview();

	/**
	 * 相机进行stopPreview之前调用
	 * 미리보기 중지하기 전에 사진기가 호출(stopPreview)
	 */
	public void beforeStopPreview();

	/**
	 * 相机进行stopPreview之后调用
	 * 미리보기 중지 후 사진기가 호출(stopPreview)
	 */
	public void afterStopPreview();

	/**
	 * 相机大小
	 * 설정한 카메라 해상도
	 * @param pictureSize
	 */
	public CameraSize settingPictureSize(ArrayList<CameraSize> pictureSize);
	
	/**
	 * 预览大小 
	 * 카메라 미리보기의 해상도를 설정
	 * @param previewSize
	 */
	public CameraSize settingPreviewSize(ArrayList<CameraSize> previewSize, CameraSize pictureSize);

	/**
	 * 预览帧数据
	 * 사진기의 해상도데이터
	 * @param data
	 */
	public void onPreviewFrame(byte[] data);
	
	/**
	 * camera是否open成功
	 * 사진기 열기 완료 여부
	 */
	public void onCameraOpenSucess();
	
	/**
	 * camera open fail
	 * 사진기 열기 실패
	 */
	public void onCameraOpenFail();
	
	/**
	 * Unlike camera opening, this failure callback has no matching success method in this
	 * interface.
	 */
	public void onTakePictureFail();
	
	/**
	 * 预览区域的大小 , 预览区域的长宽比 = width : height;
	 * 
	 * @param width
	 * @param height
	 * 미리보기의 크기, width / height = 미리보기 비율
	 * 
	 * @param width
	 * @param height
	 */
	public void onPreviewFrameLayoutChange(int width, int height);


}
