/*
 * Inflates the example layout and adds the camera fragment to R.id.container only on a first
 * start, because after a restore the fragment manager brings back the saved one.
 */
package com.renvozo.camera.example;

import android.app.Activity;
import android.os.Bundle;

/**
 * The example's one screen: it holds the camera fragment.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container, new ExampleFragment()).commit();
        }
    }
}
