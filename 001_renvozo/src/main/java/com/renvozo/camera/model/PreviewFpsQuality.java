/*
 * Lists the preview frame-rate choices, each carrying its number, with PREVIEW_FPS_AUTO carrying
 * 0. valueOf(int) maps a number back to its constant, and value() returns the number.
 */
package com.renvozo.camera.model;

public enum PreviewFpsQuality {
    PREVIEW_FPS_AUTO(0),
    PREVIEW_FPS_12(12),
    PREVIEW_FPS_15(15),
    PREVIEW_FPS_18(18),
    PREVIEW_FPS_20(20),
    PREVIEW_FPS_24(24),
    PREVIEW_FPS_30(30);
    private int value = 0;

    private PreviewFpsQuality(int value) { // 构造器默认也只能是private, 从而保证构造函数只能在内部使用
        this.value = value;
    }

    /**
     * This overload takes an int, unlike the built-in valueOf(String), and matches only the exact
     * listed numbers. Any other number, such as 25, returns null instead of the nearest choice.
     */
    public static PreviewFpsQuality valueOf( int fps  ){
        switch (fps) {
            case 0:
                return PREVIEW_FPS_AUTO;
            case 12:
                return PREVIEW_FPS_12;
            case 15:
                return PREVIEW_FPS_15;
            case 18:
                return PREVIEW_FPS_18;
            case 20:
                return PREVIEW_FPS_20;
            case 24:
                return PREVIEW_FPS_24;
            case 30:
                return PREVIEW_FPS_30;
        }
        return null;
    }
    public final int value() {
        return value;
    }
}
