/*
 * Draws its first child rotated about the child's centre, counterclockwise on screen by the set
 * degree, either at once or animated at a fixed speed through setDegree. Each dispatchDraw steps
 * the current angle toward the target from the elapsed time and rebuilds the rotation matrix while
 * they differ. It then invalidates the union of the old and new rotated bounds and draws the
 * children through that matrix. Touches are mapped through a cached inverse that dispatchDraw
 * drops whenever the matrix changes. getHitRect reports the rotated bounds.
 */
package de.nortetro.warpcam;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

public class RotatingLayout extends FrameLayout {
    // degrees per second
    private static final int ANIMATION_SPEED = 540;

    private long m_animationStartTime;
    private int m_startDegree;
    private int m_currentDegree;
    private int m_targetDegree;
    private long m_animationStopTime;
    private boolean m_clockwise;

    private Matrix m_inverse;

    private final RectF m_previousRegion = new RectF();

    private final RectF m_tempInvalidate = new RectF();
    private final RectF m_tempCalc = new RectF();
    private final Matrix m_transformation = new Matrix();
    private final Matrix m_tempInverse = new Matrix();
    private final float[] m_temp = new float[2];
    private final RectF m_tempHitRect = new RectF();

    public RotatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDegree(int degree, boolean animate) {

        // Wraps the angle; -90 becomes 360 + (-90 % 360) = 270 and 450 becomes 90.
        if (degree >= 0) {
            degree %= 360;
        } else {
            degree = 360 + (degree % 360);
        }

        if (degree != m_targetDegree) {
            if (animate) {
                m_targetDegree = degree;
                m_startDegree = m_currentDegree;
                m_animationStartTime = AnimationUtils.currentAnimationTimeMillis();
                // Picks the shorter way round. With current 350 and target 10, -340 + 360 = 20, so
                // the degree increases, and the turn takes 20 * 1000 / 540 = 37 ms. A distance of
                // exactly 180 counts as increasing.
                int distance = m_targetDegree - m_currentDegree;

                if (distance < 0) {
                    distance += 360;
                }
                if (distance > 180) {
                    distance -= 360;
                }

                m_clockwise = distance > 0;

                m_animationStopTime = m_animationStartTime
                                      + (Math.abs(distance) * 1000 / ANIMATION_SPEED);
            } else {
                m_targetDegree =  degree;
                // Ends any animation, so the next draw turns to the target and rebuilds the matrix.
                m_animationStopTime = 0;
            }
            // Drawing does the stepping, so this only schedules a dispatchDraw; postInvalidate may
            // be called off the UI thread.
            postInvalidate();
        }
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        // The matrix is rebuilt only while the angle moves; at the target the last matrix is
        // reused.
        if (m_currentDegree != m_targetDegree) {
            long time = AnimationUtils.currentAnimationTimeMillis();

            if (time < m_animationStopTime) {
                // Starting at 0 and increasing, 100 ms in gives 0 + 100 * 540 / 1000 = 54 degrees.
                int rotate = (int)(time - m_animationStartTime);

                int currentDegree = m_startDegree + (m_clockwise ? rotate : -rotate)
                                    * ANIMATION_SPEED / 1000;

                if (currentDegree >= 0) {
                    currentDegree %= 360;
                } else {
                    currentDegree = 360 + (currentDegree % 360);
                }

                m_currentDegree = currentDegree;
            } else {
                // Past the stop time the angle lands exactly on the target, so later frames skip
                // the rebuild.
                m_currentDegree = m_targetDegree;
            }

            // Forces dispatchTouchEvent to invert the new matrix before mapping the next touch.
            m_inverse = null;

            m_transformation.reset();

            View child = getChildAt(0);

            m_transformation.postRotate(-m_currentDegree,
                                        child.getLeft() + (child.getWidth() / 2),
                                        child.getTop() + (child.getHeight() / 2));
        }

        int left = 0;
        int top = 0;
        int right = getWidth();
        int bottom = getHeight();

        final RectF invalidate = m_tempInvalidate;
        getInvalidateRegion(left, top, right, bottom, invalidate, m_transformation);

        int sc = canvas.save();
        // Invalidating during a draw requests another frame; the region also covers last frame's
        // rotated bounds, so the area the child just left is repainted.
        invalidate((int)invalidate.left, (int)invalidate.top, (int)invalidate.right, (int)invalidate.bottom);

        canvas.concat(m_transformation);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(sc);
    }

    private void getInvalidateRegion(int left, int top, int right, int bottom,
                                     RectF invalidate, Matrix matrix) {

        invalidate.set(left, top, right, bottom);

        matrix.mapRect(invalidate);
        // Widening by one pixel on each side covers edge pixels lost when the caller truncates the
        // floats to ints.
        invalidate.inset(-1f, -1f);

        final RectF tmp = m_tempCalc;
        tmp.set(invalidate);

        // On the first frame the stored region is still empty, and union leaves the bounds as they are.
        invalidate.union(m_previousRegion);

        // The stored bounds are this frame's alone, before the union, so the region does not keep
        // growing over frames.
        m_previousRegion.set(tmp);
    }

    @Override public void getHitRect(Rect outRect) {
        int cl = getLeft();
        int ct = getTop();

        final RectF tmp = m_tempHitRect;
        tmp.set(0, 0, getWidth(), getHeight());
        // The view's own bounds pass through the rotation and are then offset by its position in
        // the parent.
        m_transformation.mapRect(tmp);

        outRect.set((int)tmp.left + cl, (int)tmp.top + ct,
                    (int)tmp.right + cl, (int)tmp.bottom + ct);
    }
    @Override public boolean dispatchTouchEvent(MotionEvent ev) {
        final float[] temp = m_temp;

        temp[0] = ev.getX();
        temp[1] = ev.getY();

        if (m_inverse == null) {
            m_inverse = m_tempInverse;
            m_inverse.reset();
            m_transformation.invert(m_inverse);
        }

        m_inverse.mapPoints(temp);

        // The caller's event object is changed in place before FrameLayout dispatches it to the
        // children.
        ev.setLocation(temp[0], temp[1]);

        return super.dispatchTouchEvent(ev);
    }

}
