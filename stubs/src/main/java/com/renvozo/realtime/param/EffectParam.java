/*
 * Plain stand-in for the maker's real-time filter renderer (not rebuilt): see README.
 */
package com.renvozo.realtime.param;

/**
 * The effect an app asks for; the stand-in keeps it as given.
 */
public class EffectParam {
}
