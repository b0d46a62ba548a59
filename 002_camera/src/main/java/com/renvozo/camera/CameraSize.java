/*
 * Describes a camera resolution, putting its pixel count into a size band and labelling 4:3 or
 * 16:9 aspect ratios.
 */
package com.renvozo.camera;

public class CameraSize {
	/**
	 * Stays empty when the ratio is neither 4:3 nor 16:9.
	 */
	public String ratio="";
	public int pictureSize;
	public int width;
	public int height;
	
	public CameraSize(){}
	
	public CameraSize(int width,int height){
		this.width = width;
		this.height = height;
		getSizeAndRatio(width,height);
	}
	/**
	 * Example 1920x1080: 2,073,600 pixels lies within 500,000 of 2,000,000, so pictureSize is 200,
	 * and 1920/1080 ≈ 1.778 gives "16:9"; a size matching no band keeps pictureSize 0.
	 */
	private void getSizeAndRatio(int width,int height){
		
		if(Math.abs(width*height-300000)<50000){
			pictureSize = 30;
		}else if(Math.abs(width*height-1000000)<500000){
			pictureSize = 100;
		}else if (Math.abs(width*height-1000000)>=500000) {
			if(Math.abs(width*height-2000000)<500000){
				pictureSize = 200;
			}else if(Math.abs(width*height-3000000)<500000){
				pictureSize = 300;
			}else if(Math.abs(width*height-5000000)<500000){
				pictureSize = 500;
			}else if(Math.abs(width*height-6000000)<500000){
				pictureSize = 600;
			}else if (Math.abs(width*height-8000000)<500000){
				pictureSize = 800;
			}else if (Math.abs(width*height-10000000)<500000){
				pictureSize = 1000;
			}else if (Math.abs(width*height-12000000)<500000){
				pictureSize = 1200;
			}else if(Math.abs(width*height-13000000)<500000){
				pictureSize = 1300;
			}
		}
		
		
		
		float ratioSize = (float)width/height;
		
		if(Math.abs(ratioSize-1.333334)<0.05){
			ratio = "4:3";
		}else if(Math.abs(ratioSize-1.777778)<0.05){
			ratio = "16:9";
		}
	}
	
}
