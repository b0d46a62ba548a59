/*
 * Runs as a single JUnit test under Robolectric with native graphics. It launches the host on the
 * chosen picture, prints the report and then presses each named button, printing the report after
 * each press. At the end it saves a window screenshot, copies the files folder out and finishes
 * the host. The copy happens before finish, while the activity and its files folder are still
 * available.
 */
package com.renvozo.camera.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Starts the example under Robolectric (the README's start command). System properties:
 * example.image, the picture the camera sees (default: the shipped preview.png);
 * example.press, button id names to press in turn, comma-separated; example.screenshot, where
 * the PNG of the window goes (default: example/target/example-screenshot.png). What the app
 * wrote is copied to example/target/example-files.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLauncher {

    @Test
    public void launch() throws Exception {
        String image = System.getProperty("example.image", "");
        // An empty or unset property means the picture on the test classpath.
        InputStream picture = image.isEmpty() ? getClass().getResourceAsStream("/preview.png") : new FileInputStream(image);
        ExampleHost host = ExampleHost.launch(picture);
        System.out.print(host.report());
        // Blank entries are skipped and names are trimmed, so "flash, take_picture," presses flash
        // and then take_picture.
        for (String name : System.getProperty("example.press", "").split(",")) {
            if (!name.trim().isEmpty()) {
                host.press(name.trim());
                System.out.print("pressed " + name.trim() + "\n" + host.report());
            }
        }
        // A relative path resolves against the working directory of the test run.
        File png = new File(System.getProperty("example.screenshot", "target/example-screenshot.png"));
        host.screenshot(png);
        System.out.println("screenshot: " + png.getAbsolutePath());
        copyFiles(host.activity.getFilesDir().toPath(), Paths.get("target/example-files"));
        host.finish();
    }

    /**
     * Copies what the app wrote out of its temporary files folder, replacing an earlier run's
     * copy, and prints each file with its size.
     */
    private static void copyFiles(Path from, Path to) throws IOException {
        if (Files.exists(to)) {
            try (Stream<Path> old = Files.walk(to)) {
                // Reverse order puts children ahead of their folders, so each folder is already
                // empty when it is deleted.
                old.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        try (Stream<Path> files = Files.walk(from)) {
            // Sorted for a stable print order. The loop is over an Iterable rather than a forEach
            // lambda so the IOException from Files.copy can propagate.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                Path copy = to.resolve(from.relativize(file));
                // Files in subfolders such as videos need their folder created first.
                Files.createDirectories(copy.getParent());
                // The target tree was cleared above, so copies do not run into files left by an
                // earlier run.
                Files.copy(file, copy);
                System.out.println("file: " + copy.toAbsolutePath() + " (" + Files.size(copy) + " bytes)");
            }
        }
    }
}
