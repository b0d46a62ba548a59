/*
 * Parses a recorder output file. Every line before a "data" line is kept as a setting. After it,
 * each "frame pts bytes samples" header is followed by that many raw video bytes and two bytes per
 * audio sample. setting then finds a setting line by its first word.
 */
package com.renvozo.video.lib;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads back a file the native encoder stand-in wrote: its setting lines and its frames.
 */
public final class RecordingFile {
    public final List<String> settings = new ArrayList<String>();
    /**
     * Each entry is {pts, video byte count, audio sample count}, taken from a frame header.
     */
    public final List<long[]> frames = new ArrayList<long[]>(); // pts, video bytes, audio samples
    /**
     * Holds each frame's raw video bytes, in the same order as frames.
     */
    public final List<byte[]> pictures = new ArrayList<byte[]>();

    public RecordingFile(File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        int pos = 0;
        boolean inData = false;
        while (pos < data.length) {
            int end = pos;
            // Every line, including the last, must end in '\n'; without one the scan runs past the
            // end of the array.
            while (data[end] != '\n') {
                end++;
            }
            String line = new String(data, pos, end - pos, StandardCharsets.US_ASCII);
            pos = end + 1;
            if (!inData) {
                // The "data" line only switches to frame parsing and is not stored as a setting.
                inData = line.equals("data");
                if (!inData) {
                    settings.add(line);
                }
            } else if (line.startsWith("frame ")) {
                String[] parts = line.split(" ");
                long[] frame = { Long.parseLong(parts[1]), Long.parseLong(parts[2]), Long.parseLong(parts[3]) };
                frames.add(frame);
                byte[] picture = new byte[(int) frame[1]];
                // The video bytes start straight after the header's newline.
                System.arraycopy(data, pos, picture, 0, picture.length);
                pictures.add(picture);
                // Skips the video bytes and 16-bit audio; a 2-byte frame with 10 samples advances
                // 2 + 20 = 22 bytes.
                pos += frame[1] + 2 * frame[2];
            }
        }
    }

    public String setting(String name) {
        for (String line : settings) {
            // The first line starting with the name and a space wins; setting("init") on "init
            // 1280 720" gives "1280 720", and no match gives null.
            if (line.startsWith(name + " ")) {
                return line.substring(name.length() + 1);
            }
        }
        return null;
    }
}
