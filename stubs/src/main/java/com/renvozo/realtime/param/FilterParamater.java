/*
 * Plain stand-in for the maker's real-time filter renderer (not rebuilt): see README.
 */
package com.renvozo.realtime.param;

/**
 * Face and frame values the fragments hand the engine.
 */
public class FilterParamater {
    public int face_count;
    public int face_left;
    public int face_top;
    public int face_width;
    public int face_height;
    public boolean isBackCamera;
    public int orientation;
    public int imageWidth;
    public int imageHeight;
    public int int_value;
}
