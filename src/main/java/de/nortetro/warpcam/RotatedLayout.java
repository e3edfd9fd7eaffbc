/*
 * Draws its first child turned a quarter turn, so content laid out in portrait appears sideways.
 * onMeasure hands the child swapped width and height specs, and onLayout places it at the origin
 * in its own unturned size. dispatchDraw rotates the canvas by 90 degrees, and dispatchTouchEvent
 * maps touches back into the child's frame. The direction is fixed at construction: clockwise only
 * when the default display reports ROTATION_270, counterclockwise otherwise.
 */
package de.nortetro.warpcam;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class RotatedLayout extends ViewGroup {
    private final boolean m_clockwise;

    public RotatedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Layout and the drawing transform place the child at 0,0 and ignore padding, so any
        // padding is refused.
        if (getPaddingLeft() != 0 ||
            getPaddingBottom() != 0 ||
            getPaddingTop() != 0 ||
            getPaddingRight() != 0) {

            throw new IllegalArgumentException("No padding allowed!");
        }

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        m_clockwise = display.getOrientation() == Surface.ROTATION_270;
    }

    public RotatedLayout(Context context) {
        this(context, null);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildAt(0).getVisibility() != GONE) {
            int width = getChildAt(0).getMeasuredWidth();
            int height = getChildAt(0).getMeasuredHeight();

            // the child is measured swapped, so that its onDraw method
            // will get the right canvas in landscape mode:

            getChildAt(0).layout(0, 0, width, height);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // swap the measure specs, so that the child assumes the
        // layout will stay in portrait mode:

        measureChild(getChildAt(0), heightMeasureSpec, widthMeasureSpec);

        // The child's height becomes this view's width and its width the height; a child measured
        // 480 by 320 asks for 320 by 480 before resolveSize applies the specs.
        int width = Math.max(getChildAt(0).getMeasuredHeight(), getSuggestedMinimumWidth());
        int height = Math.max(getChildAt(0).getMeasuredWidth(), getSuggestedMinimumHeight());

        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        View child = getChildAt(0);
        int state = canvas.save();

        // Clockwise sends child point (x, y) to (height - y, x), so a 480 by 320 child covers 320
        // by 480 here; the other branch sends it to (y, width - x).
        if (m_clockwise) {
            canvas.translate(child.getHeight(), 0);
            canvas.rotate(90f);
        } else {
            canvas.translate(0, child.getWidth());
            canvas.rotate(-90f);
        }

        super.drawChild(canvas, child, getDrawingTime());

        canvas.restoreToCount(state);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean handled = false;

        float x = ev.getX();
        float y = ev.getY();

        View child = getChildAt(0);

        if (child != null) {
            // compensate rotation:

            if (m_clockwise) {
                // Each branch inverts the drawing mapping; clockwise, a touch at (100, 50) reaches
                // the child at (50, height - 100).
                ev.setLocation(y, child.getHeight() - x);
            } else {
                ev.setLocation(child.getWidth() - y, x);
            }

            handled = child.dispatchTouchEvent(ev);
        }

        return handled;
    }
}
