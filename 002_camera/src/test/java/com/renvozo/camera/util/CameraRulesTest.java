/*
 * Checks the camera's pure rules with fixed numbers. These cover the size-list text format and its
 * parsing, the pixel-count and ratio labels of CameraSize, and how a preview size is matched to a
 * screen ratio. They also cover which EXIF orientation value a capture gets, the display
 * orientation and focus matrix for the registered cameras, and the zero defaults when the device
 * table has no entry for the running device.
 */
package com.renvozo.camera.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.ExifInterface;

import com.renvozo.camera.CameraSize;
import com.renvozo.camera.CameraTestHost;
import com.renvozo.camera.config.CameraConfigLoader;
import com.renvozo.camera.model.CameraSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules the camera rests on: sizes, ratios, orientations and the device table.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraRulesTest {

    @Test
    public void sizeListsRoundTripAndSkipMalformedEntries() {
        ArrayList<CameraSize> sizes = new ArrayList<CameraSize>(Arrays.asList(new CameraSize(1280, 720), new CameraSize(640, 480)));
        String text = PictureSizeUtil.formatSupportedSizes(sizes);
        // Each entry is WIDTHXHEIGHT with an upper-case X, and each is followed by a semicolon,
        // the last one included.
        assertEquals("1280X720;640X480;", text);

        // Of the two extra entries, "12x34" with a lower-case x and "bad" are both skipped,
        // leaving the two sizes that were written.
        ArrayList<CameraSize> parsed = PictureSizeUtil.parseSupportedSizes(text + "12x34;bad;");
        assertEquals(2, parsed.size());
        assertEquals(480, parsed.get(1).height);
        assertEquals("4:3", parsed.get(1).ratio);
        assertEquals(30, parsed.get(1).pictureSize);
    }

    @Test
    public void cameraSizeLabelsPixelCountAndRatio() {
        // The labels follow the pixel count: 1600 × 1200 = 1920000 gives 200, 3264 × 2448 =
        // 7990272 gives 800, and 640 × 480 gave 30. A square size gets an empty ratio.
        assertEquals(200, new CameraSize(1600, 1200).pictureSize);
        assertEquals(800, new CameraSize(3264, 2448).pictureSize);
        assertEquals("16:9", new CameraSize(1920, 1080).ratio);
        assertEquals("", new CameraSize(1000, 1000).ratio);
    }

    @Test
    public void previewMatchPrefersExactRatioThenNearRatioThenScreenHeight() {
        ArrayList<CameraSize> sizes = new ArrayList<CameraSize>(Arrays.asList(new CameraSize(1920, 1080),
                new CameraSize(1280, 720), new CameraSize(800, 600), new CameraSize(352, 288)));

        // Ascending order takes the last exact match.
        assertEquals(1280, PictureSizeUtil.matchPreviewSize(sizes, 16 / 9.0).width);
        // 800 by 600 is 1.333 and counts as near 1.36, while 352 by 288 is 1.22 and the wide sizes
        // are 1.78.
        assertEquals(800, PictureSizeUtil.matchPreviewSize(sizes, 1.36).width);
        // No ratio near 2:1, so the height nearest the screen's 720 wins.
        assertEquals(1280, PictureSizeUtil.matchPreviewSize(sizes, 2.0).width);
        // A null list gives null rather than throwing.
        assertNull(PictureSizeUtil.matchPreviewSize(null, 1.0));
    }

    @Test
    public void exifValueFollowsOrientationFacingAndMirror() {
        // Empty JPEG data with no turn gives NORMAL; the remaining cases pass null data.
        assertEquals(ExifInterface.ORIENTATION_NORMAL, ExifUtil.getExifValue(new byte[0], false, true, 0));
        assertEquals(ExifInterface.ORIENTATION_ROTATE_90, ExifUtil.getExifValue(null, false, true, 90));
        // The first flag alone turns 90 into 270. With both flags set the value is mirrored:
        // TRANSPOSE at 90 and FLIP_HORIZONTAL at 0.
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, ExifUtil.getExifValue(null, true, false, 90));
        assertEquals(ExifInterface.ORIENTATION_TRANSPOSE, ExifUtil.getExifValue(null, true, true, 90));
        assertEquals(ExifInterface.ORIENTATION_FLIP_HORIZONTAL, ExifUtil.getExifValue(null, true, true, 0));

        // A rear orientation of 180 adds to the 90 degree turn, giving 270. It is set last so the
        // earlier cases see the default.
        CameraSetting.setRearImageOritation(180);
        assertEquals(ExifInterface.ORIENTATION_ROTATE_270, ExifUtil.getExifValue(null, false, true, 90));
    }

    @Test
    public void displayOrientationAndFocusMatrixFollowTheCamera() {
        // The cameras are registered first so getDisplayOrientation can read their mounting
        // angles.
        CameraTestHost.registerCameras();
        // For the back camera, mounted at 90, 90 minus the display angle gives 90 at 0 and 0 at
        // 90. For the front camera, mounted at 270, 270 plus the display angle is mirrored as 360
        // minus it, modulo 360, giving 90 at 0 and 0 at 90.
        assertEquals(90, CameraUtil.getDisplayOrientation(0, CameraTestHost.BACK));
        assertEquals(0, CameraUtil.getDisplayOrientation(90, CameraTestHost.BACK));
        assertEquals(90, CameraUtil.getDisplayOrientation(0, CameraTestHost.FRONT));
        assertEquals(0, CameraUtil.getDisplayOrientation(90, CameraTestHost.FRONT));

        Matrix matrix = new Matrix();
        // Maps driver coordinates, which run from −1000 to 1000, onto a 720 by 1280 view turned 90
        // degrees. The corner is a zero-size rectangle, so only that one point is mapped.
        CameraUtil.prepareMatrix(matrix, false, 90, 720, 1280);
        RectF corner = new RectF(-1000, -1000, -1000, -1000);
        matrix.mapRect(corner);
        // The driver's top left is the view's top right after a 90 degree turn.
        assertEquals(720f, corner.left, 0.01f);
        assertEquals(0f, corner.top, 0.01f);
        // clamp limits 9 to the upper bound of 5.
        assertEquals(5, CameraUtil.clamp(9, 0, 5));
    }

    @Test
    public void deviceTableWithoutThisDeviceGivesZero() {
        // With no table entry for the device, both the back picture value and the front image
        // orientation fall back to 0.
        assertEquals(0, CameraConfigLoader.getBackCameraPictureValue());
        assertEquals(0, CameraSetting.getFrontImageOritation());
    }
}
