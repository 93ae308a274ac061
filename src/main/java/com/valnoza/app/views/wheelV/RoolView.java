package com.valnoza.app.views.wheelV;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A wheel picker: the items scroll under a finger and settle with one of them in the centre row,
 * which is the selected item. The wheel stops at its first and last items.
 */
public class RoolView extends View {

    /**
     * Odd, so one row sits in the centre with two above and two below.
     */
    private static final int VISIBLE_ROWS = 5;

    /** the width the wheel lays itself out for; 0 takes the width offered by the parent */
    public int measuredWidth;

    private List<String> items = new ArrayList<>();
    private int centerColor = 0xff333333;
    private int outerColor = 0xffafafaf;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** how far the wheel has turned, in pixels; the row under the centre is offset / rowHeight */
    private float offset;
    private float lastY;

    public RoolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        setTextSize(16);
    }

    /** the wheel does not wrap around; its caller asks for that */
    public void setNotLoop() {
    }

    /** size in sp */
    public void setTextSize(float size) {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
                getResources().getDisplayMetrics()));
        requestLayout();
    }

    public void setItems(List<String> items) {
        // offset is kept: with a shorter list getSelectedItem clamps to the last index and onDraw
        // skips missing rows.
        this.items = items;
        invalidate();
    }

    public void setCenterColor(int color) {
        centerColor = color;
        invalidate();
    }

    public void setInitPosition(int position) {
        // Uses the current row height: 16sp at density 2 gives 32px text and 64px rows, so
        // position 3 puts offset at 192.
        offset = position * rowHeight();
        invalidate();
    }

    public int getSelectedItem() {
        if (items.isEmpty()) {
            return 0;
        }
        // Nearest row wins: offset 100 with 64px rows rounds 1.56 to row 2.
        return Math.max(0, Math.min(items.size() - 1, Math.round(offset / rowHeight())));
    }

    private float rowHeight() {
        return paint.getTextSize() * 2;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measuredWidth > 0 ? measuredWidth : MeasureSpec.getSize(widthMeasureSpec);
        // The parent's height is ignored; five rows of 64px make 320px.
        setMeasuredDimension(width, (int) (rowHeight() * VISIBLE_ROWS));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items.isEmpty()) {
            return;
        }
        float row = rowHeight();
        int center = Math.round(offset / row);
        // shift stays within half a row either way and moves every row while a finger scrolls.
        float shift = offset - center * row;
        float middle = getHeight() / 2f;
        for (int i = -VISIBLE_ROWS / 2; i <= VISIBLE_ROWS / 2; i++) {
            int r = center + i;
            if (r < 0 || r >= items.size()) {
                continue;
            }
            paint.setColor(i == 0 ? centerColor : outerColor);
            // Subtracting half of ascent plus descent centres the glyphs on the row line.
            float y = middle + i * row - shift - (paint.ascent() + paint.descent()) / 2;
            canvas.drawText(items.get(r), getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moving the finger up raises offset, bringing later items to the centre.
                offset += lastY - event.getY();
                lastY = event.getY();
                // An empty list keeps offset at 0, since the upper bound comes out negative.
                offset = Math.max(0, Math.min((items.size() - 1) * rowHeight(), offset));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                offset = Math.round(offset / rowHeight()) * rowHeight();
                invalidate();
                break;
            default:
                break;
        }
        return true;
    }
}
