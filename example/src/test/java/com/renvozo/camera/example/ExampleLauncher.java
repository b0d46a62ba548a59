package com.renvozo.camera.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Starts the example under Robolectric (the README's start command). System properties:
 * example.image, the picture the camera sees (default: the shipped preview.png);
 * example.press, button id names to press in turn, comma-separated; example.screenshot, where
 * the PNG of the window goes (default: example/target/example-screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {

    @Test
    public void launch() throws Exception {
        String image = System.getProperty("example.image", "");
        InputStream picture = image.isEmpty() ? getClass().getResourceAsStream("/preview.png") : new FileInputStream(image);
        ExampleHost host = ExampleHost.launch(picture);
        System.out.print(host.report());
        for (String name : System.getProperty("example.press", "").split(",")) {
            if (!name.trim().isEmpty()) {
                host.press(name.trim());
                System.out.print("pressed " + name.trim() + "\n" + host.report());
            }
        }
        File png = new File(System.getProperty("example.screenshot", "target/example-screenshot.png"));
        host.screenshot(png);
        System.out.println("screenshot: " + png.getAbsolutePath());
        System.out.println("files: " + String.join(", ", host.activity.getFilesDir().list()));
        host.finish();
    }
}
