/*
 * Fragment base that tracks pause state in mIsPausing for subclasses.
 */
package com.renvozo.camera;

import android.os.Bundle;

import com.renvozo.library.util.ui.fragment.TypeOpenFragment;

public class CameraFragment2 extends TypeOpenFragment {

    /**
     * True from creation until onResume and again after onPause; each callback sets it before
     * calling super.
     */
    protected boolean mIsPausing = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mIsPausing = true;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        mIsPausing = true;
        super.onPause();
    }


    @Override
    public void onResume() {
        mIsPausing = false;
        super.onResume();
    }
}
