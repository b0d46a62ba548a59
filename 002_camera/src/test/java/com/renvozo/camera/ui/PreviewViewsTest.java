/*
 * Checks the preview views on their own. A PreviewFrameLayout is measured in a 720 by 1280 parent
 * under the crop and inside layouts, and a FaceView draws onto a canvas that records where each
 * bitmap lands. The inside test subscribes this class to the default EventBus to catch the size
 * the layout posts. tearDown restores the static layout mode and unsubscribes, so no state carries
 * into the next test.
 */
package com.renvozo.camera.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import com.renvozo.camera.event.PreviewFrameLayoutEvent;
import com.renvozo.camera.model.CameraConfig;

import de.greenrobot.event.EventBus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreviewViewsTest {
    /**
     * Last PreviewFrameLayoutEvent received; it stays null unless the test registered with the
     * EventBus.
     */
    private PreviewFrameLayoutEvent posted;

    @After
    public void tearDown() {
        // mPreviewLayout is static, so a test that sets INSIDE would otherwise leave it set for
        // the next test.
        CameraConfig.mPreviewLayout = CameraConfig.PREVIEW_LAYOUT.CROP;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * EventBus finds this method by its onEvent name and its event type once the test registers
     * this object.
     */
    public void onEvent(PreviewFrameLayoutEvent event) {
        posted = event;
    }

    /**
     * Builds a resumed activity and optionally adds the layout's TextureView. It then measures and
     * lays out the parent at exactly 720 by 1280, so the layout has a size before a ratio is set.
     */
    private static PreviewFrameLayout laidOut(boolean withTextureView) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreviewFrameLayout layout = new PreviewFrameLayout(activity, null);
        if (withTextureView) {
            layout.addTextureView();
        }
        RelativeLayout parent = new RelativeLayout(activity);
        parent.addView(layout, new RelativeLayout.LayoutParams(720, 1280));
        parent.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 720, 1280);
        return layout;
    }

    @Test
    public void cropFillsTheFrameAndCutsTheOverflowEqually() {
        PreviewFrameLayout layout = laidOut(true);

        // At ratio 0.75, crop keeps the full height of 1280 and widens to 1280 × 0.75 = 960. That
        // spills (960 − 720) / 2 = 120 on each side, giving a left margin of −120 and an offset of
        // 120.
        layout.setAspectRatio(0.75);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        assertEquals(960, params.width);
        assertEquals(1280, params.height);
        assertEquals(-120, params.leftMargin);
        assertEquals(120, layout.getOffset().x);
    }

    @Test
    public void insideFitsTheFrameAndPostsItsSize() {
        EventBus.getDefault().register(this);
        PreviewFrameLayout layout = laidOut(true);
        // This first call, under CROP, gives the layout the negative crop margin that the second
        // call must remove.
        layout.setAspectRatio(0.75);
        CameraConfig.mPreviewLayout = CameraConfig.PREVIEW_LAYOUT.INSIDE;

        // Inside keeps the full width of 720 and sets the height to 720 / 0.75 = 960.
        layout.setAspectRatio(0.75);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layout.getLayoutParams();
        assertEquals(720, params.width);
        assertEquals(960, params.height);
        // The crop's margins are gone.
        assertEquals(0, params.leftMargin);
        // The same size is posted before setAspectRatio returns, so posted is already set here.
        assertEquals(720, posted.width);
        assertEquals(960, posted.height);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void faceViewDrawsAFrameForEachFaceWithItsArt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FaceView faceView = new FaceView(activity);
        RecordingCanvas canvas = new RecordingCanvas();
        // With no art set and no faces, drawing records no frames.
        faceView.draw(canvas);
        assertEquals(0, canvas.frames.size());

        faceView.initFaceDrawable(android.R.drawable.ic_menu_camera, android.R.drawable.ic_menu_add);
        // Gives a count of 2, then each face as left, top, right, bottom, scaled by 2. The first
        // face's 10..30 by 20..40 becomes 20..60 by 40..80, centred at (40, 60) and drawn at (60,
        // 40).
        faceView.updateFaceData(new int[] { 2, 10, 20, 30, 40, 100, 200, 500, 700 }, 2f);
        faceView.draw(canvas);

        assertEquals(2, canvas.frames.size());
        // The small face gets the bitmap with a margin scaled down to its size, the large face
        // the drawable with a 26 dp margin; the axes swap on the way.
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(60f, canvas.frames.get(0).centerX(), 0.5f);
        assertEquals(40f, canvas.frames.get(0).centerY(), 0.5f);
        // The second face's left and top, 100 and 200, double to 200 and 400 and swap to 400 and
        // 200, less the margin in pixels.
        assertEquals(400 - 26 * density, canvas.frames.get(1).left, 0.5f);
        assertEquals(200 - 26 * density, canvas.frames.get(1).top, 0.5f);

        faceView.updateFaceData(new int[] { 0 }, 1f);
        // Asserts that faceExists turns false once a count of 0 arrives.
        assertNull(faceView.faceExists() ? "faces" : null);
    }

    /**
     * Records the destination rectangle of each bitmap draw, in both the Rect and RectF forms,
     * instead of drawing.
     */
    private static final class RecordingCanvas extends Canvas {
        final List<RectF> frames = new ArrayList<RectF>();

        RecordingCanvas() {
            // Backed by a 2000 by 2000 bitmap so the canvas has a surface of its own.
            super(Bitmap.createBitmap(2000, 2000, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
            frames.add(new RectF(dst));
        }

        @Override
        public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
            frames.add(new RectF(dst));
        }

    }
}
