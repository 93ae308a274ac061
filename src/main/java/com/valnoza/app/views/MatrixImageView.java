package com.valnoza.app.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that shows its whole picture centred, then zooms it with two fingers and drags it
 * with one, through its matrix.
 */
public class MatrixImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    /** the zoom, relative to the size at which the whole picture fits the view */
    private float scale = 1f;
    private float lastX, lastY;
    private final ScaleGestureDetector scaleDetector;

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without the MATRIX scale type, setImageMatrix has no effect on drawing.
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // May run from the ImageView constructor before matrix is assigned; fit returns early then
        // because the width is still 0.
        super.setImageDrawable(drawable);
        fit();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a size change refits, so plain relayouts keep the user's zoom and position.
        if (changed) {
            fit();
        }
    }

    /**
     * Scales the whole picture to fit the view, centred in it; zoom starts again from there.
     */
    private void fit() {
        Drawable drawable = getDrawable();
        // Views or drawables without a size are skipped, which also avoids dividing by zero.
        if (drawable == null || getWidth() == 0 || getHeight() == 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }
        float width = drawable.getIntrinsicWidth();
        float height = drawable.getIntrinsicHeight();
        // A 2000x1000 picture in a 1000x1000 view gives 0.5: drawn 1000x500, shifted down 250.
        float fitted = Math.min(getWidth() / width, getHeight() / height);
        scale = 1f;
        matrix.setScale(fitted, fitted);
        matrix.postTranslate((getWidth() - width * fitted) / 2, (getHeight() - height * fitted) / 2);
        setImageMatrix(matrix);
    }

    /**
     * Zooms by factor around (px, py), kept between 1x and 4x of the fitted size.
     */
    private void zoom(float factor, float px, float py) {
        float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
        // Only the part of the factor that stays in range is applied: at 3.5, a factor of 1.5
        // becomes 4/3.5.
        factor = target / scale;
        scale = target;
        matrix.postScale(factor, factor, px, py);
        setImageMatrix(matrix);
    }

    private void drag(float dx, float dy) {
        matrix.postTranslate(dx, dy);
        setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // During a pinch the focus moves too; skipping the drag keeps it from also
                // panning.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
                    drag(event.getX() - lastX, event.getY() - lastY);
                }
                // Updated even without a drag, so the next drag starts here instead of jumping.
                lastX = event.getX();
                lastY = event.getY();
                break;
            default:
                break;
        }
        // Consuming ACTION_DOWN is what brings the MOVE events that follow.
        return true;
    }
}
