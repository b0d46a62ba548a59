package com.renvozo.camera.ui;

/**
 * Sequence is showStart, then showSuccess or showFail, with clear to remove the frame. onTouch
 * positions it.
 */
public interface FocusIndicator {

    /**
     * 开始对焦
     */
    void showStart();

    /**
     * 对焦成功.
     */
    void showSuccess();

    /**
     * 对焦失败.
     */
    void showFail();

    /**
     * 结束对焦
     */
    void clear();

    /**
     * 设置对焦指示框位置
     *
     * @param x
     * @param y
     * @param previewWidth  预览宽度
     * @param previewHeight 预览高度
     */
    void onTouch(float x, float y, int previewWidth, int previewHeight, boolean touchFocus);

    /**
     * 重置触屏对焦参数
     */
    void resetTouchFocus();
}
