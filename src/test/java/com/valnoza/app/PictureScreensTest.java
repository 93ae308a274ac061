/*
 * Tests of the captured-picture gallery and the single-picture screen. Image files with chosen
 * modification times are written into FileUtil.getCamPath(). BrivaroCaptureActivity must list them
 * newest first in date sections and open the clicked one in BrivaroLookPicActivity through the
 * "IMG" extra. The picture screen is then driven with hand-built touch events, checking the fitted
 * matrix, a one-finger drag and a two-finger spread.
 */
package com.valnoza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import com.valnoza.app.activity.BrivaroCaptureActivity;
import com.valnoza.app.activity.BrivaroLookPicActivity;
import com.valnoza.app.adapter.StickyGridAdapter;
import com.valnoza.app.utils.FileUtil;
import com.valnoza.app.views.MatrixImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The gallery of captured pictures, and the picture screen. */
@RunWith(RobolectricTestRunner.class)
public class PictureScreensTest {

    private static File picture(String name, long modified) throws Exception {
        return picture(name, modified, 8, 6);
    }

    private static File picture(String name, long modified, int width, int height) throws Exception {
        File file = new File(FileUtil.getCamPath(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB_8888 bitmap of the given size is compressed as PNG. The file's
            // modification time is then set, so the test controls the order the gallery sees.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.setLastModified(modified));
        return file;
    }

    @Test
    public void galleryGroupsPicturesByDateNewestFirst() throws Exception {
        // Two pictures get the current time and one is three days older. The gallery should
        // therefore show the two new pictures in one section, then the old one alone at index 2.
        long day = 24L * 3600 * 1000;
        long now = System.currentTimeMillis();
        File old = picture("old.jpg", now - 3 * day);
        picture("new1.jpg", now);
        picture("new2.jpg", now);

        BrivaroCaptureActivity activity = Robolectric.buildActivity(BrivaroCaptureActivity.class).setup().get();
        GridView grid = activity.findViewById(R.id.asset_grid);
        StickyGridAdapter adapter = (StickyGridAdapter) grid.getAdapter();
        // The adapter fills after setup returns, so the main looper is run until all three
        // pictures are listed.
        TestHost.idleUntil(() -> adapter.getCount() == 3);
        assertEquals(old.getPath(), adapter.list.get(2).getPath());
        assertEquals(adapter.list.get(0).getSection(), adapter.list.get(1).getSection());
        assertNotEquals(adapter.list.get(1).getSection(), adapter.list.get(2).getSection());

        // Clicking position 2, the old picture, must start the picture screen with that file's
        // path.
        grid.performItemClick(null, 2, 2);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(BrivaroLookPicActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(old.getPath(), shown.getStringExtra("IMG"));
    }

    /**
     * Builds a touch event with one pointer per row of points, with pointer ids 0, 1 and so on.
     * This keeps the second finger's id at 1 across the pointer-down and move events of the pinch.
     */
    private static MotionEvent event(int action, float[][] points) {
        int n = points.length;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        long t = SystemClock.uptimeMillis();
        return MotionEvent.obtain(t, t, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pictureScreenZoomsAndDrags() throws Exception {
        // At 1280 by 720 the picture is wider than the view, so the screen must scale it down to
        // the view's width and centre it vertically.
        File file = picture("look.jpg", System.currentTimeMillis(), 1280, 720);
        BrivaroLookPicActivity activity = Robolectric.buildActivity(BrivaroLookPicActivity.class,
                new Intent().putExtra("IMG", file.getPath())).setup().get();
        MatrixImageView image = activity.findViewById(R.id.matrix_iv);
        TestHost.idleUntil(() -> image.getDrawable() != null);
        assertTrue("the picture is larger than the view", image.getDrawable().getIntrinsicWidth() > image.getWidth());
        RectF shown = new RectF(image.getDrawable().getBounds());
        image.getImageMatrix().mapRect(shown);
        assertEquals("the whole picture fits the view's width", image.getWidth(), shown.width(), 0.5f);
        assertTrue(shown.top >= 0 && shown.bottom <= image.getHeight());
        assertEquals("centred", image.getHeight() - shown.bottom, shown.top, 0.5f);
        float[] values = new float[9];
        new Matrix(image.getImageMatrix()).getValues(values);
        float fitted = values[Matrix.MSCALE_X];
        float top = values[Matrix.MTRANS_Y];

        image.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new float[][]{{100, 100}}));
        // A move of (+30, -10) must shift the matrix by exactly that. The x translation goes from
        // 0, since the fitted picture fills the width, to 30, and the y translation goes from top
        // to top minus 10.
        image.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, new float[][]{{130, 90}}));
        image.dispatchTouchEvent(event(MotionEvent.ACTION_UP, new float[][]{{130, 90}}));
        new Matrix(image.getImageMatrix()).getValues(values);
        assertEquals(30f, values[Matrix.MTRANS_X], 0.01f);
        assertEquals(top - 10f, values[Matrix.MTRANS_Y], 0.01f);

        image.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, new float[][]{{100, 100}}));
        // Pointer index 1 is shifted into the action's index bits, marking the second finger at
        // (200, 100) as the one going down.
        image.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[][]{{100, 100}, {200, 100}}));
        // The second finger moves from 220 to 400 in 20-pixel steps, widening the spacing from 100
        // to 300. The resulting scale must lie above 1.5 and at most 4 times the fitted scale.
        for (int x = 220; x <= 400; x += 20) {
            image.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, new float[][]{{100, 100}, {x, 100}}));
        }
        new Matrix(image.getImageMatrix()).getValues(values);
        assertTrue(values[Matrix.MSCALE_X] > 1.5f * fitted);
        assertTrue(values[Matrix.MSCALE_X] <= 4f * fitted + 0.001f);
    }
}
