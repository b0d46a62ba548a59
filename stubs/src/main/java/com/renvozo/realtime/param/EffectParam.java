/*
 * Plain stand-in for the maker's real-time filter renderer (not rebuilt): see README.
 */
package com.renvozo.realtime.param;

/**
 * The effect an app asks for: the filter id and its strength.
 */
public class EffectParam {
    public int filterId;
    public float alpha = 1.0f;
}
