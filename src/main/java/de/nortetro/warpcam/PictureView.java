package de.nortetro.warpcam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * Class that encapsulates displaying a Bitmap including animation of rotation.
 * 
 */
class PictureView extends View {
	// animation speed in °/s
	private final static int ANIMATION_SPEED = 270;

	private int m_currentDegree = 0;
	private int m_targetDegree = 0;
	private int m_startDegree = 0;

	private Bitmap m_Bitmap;
	private final Paint m_paint;

	private long m_animationStartTime = 0;
	private long m_animationStopTime = 0;

	Matrix m_transformation = new Matrix();
	RectF m_rectF = new RectF();

	/** This field is true when rotation is clockwise */
	private boolean m_clockwise;

	public PictureView(Context context, AttributeSet attrs) {
		this(context, attrs, null);
	}

	public PictureView(Context context, AttributeSet attrs,
			Bitmap bmp) {
		super(context, attrs);
		m_Bitmap = bmp;
		m_paint = new Paint();
		m_paint.setFilterBitmap(true);
	}

	/**
	 * Sets the bitmap the view shows.
	 * 
	 * @param bitmap
	 *            the new bitmap
	 */
	public void updateBitmap(Bitmap bitmap) {
		m_Bitmap = bitmap;
		invalidate();
	}

	/**
	 * Sets the degree to which the bitmap is drawn.
	 * 
	 * @param degree
	 *            the degree to rotate
	 * @param animate
	 *            whether or not to animate to this new degree
	 */
	public void setDegree(int degree, boolean animate) {
		int normalized_degree;
		// The degree is brought into the circle; for example, -90 becomes (-90 % 360) + 360 = 270.
		if (degree >= 0) {
			normalized_degree = degree % 360;
		} else {
			// the % operator keeps the sign of the dividend
			normalized_degree = (degree % 360) + 360;
		}

		// Requesting the current target again returns early and does not restart a running
		// animation.
		if (normalized_degree == m_targetDegree) {
			return;
		}

		if (animate) {
			m_targetDegree = normalized_degree;
			m_startDegree = m_currentDegree;

			m_animationStartTime = AnimationUtils.currentAnimationTimeMillis();

			// The delta is folded into (-180, 180] to take the shorter way. From 350 to 10 it
			// gives 20 (clockwise); from 10 to 350 it gives -20.
			int deltaAngle = m_targetDegree - m_currentDegree;
			if (deltaAngle < 0)
				deltaAngle += 360;
			if (deltaAngle > 180)
				deltaAngle -= 360;

			m_clockwise = (deltaAngle > 0);

			// Estimate animation time
			m_animationStopTime = m_animationStartTime
					+ 1000 * Math.abs(deltaAngle) / ANIMATION_SPEED;
		} else {
			m_targetDegree = normalized_degree;
			m_currentDegree = normalized_degree;
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (m_Bitmap != null) {
			int w = canvas.getWidth();
			int h = canvas.getHeight();

			if (m_currentDegree != m_targetDegree) {
				long time = AnimationUtils.currentAnimationTimeMillis();
				if (time < m_animationStopTime) {
					// The angle is derived from the start time rather than stepped per frame, so
					// the frame rate does not affect its speed.
					int deltaTime = (int) (time - m_animationStartTime);
					int degree = m_startDegree
							+ ((m_clockwise ? deltaTime : -deltaTime) * ANIMATION_SPEED)
							/ 1000;

					if (degree >= 0) {
						degree %= 360;
					} else {
						// the % operator keeps the sign of the dividend
						degree = degree % 360 + 360;
					}

					m_currentDegree = degree;
				} else {
					// Once the stop time has passed, the angle snaps exactly to the target, ending
					// the redraw loop.
					m_currentDegree = m_targetDegree;
				}

				// request another draw
				invalidate();
			}

			int imageWidth = m_Bitmap.getWidth();
			int imageHeight = m_Bitmap.getHeight();

			m_transformation.reset();

			// move image so it's center is at origin
			m_transformation.preTranslate(-imageWidth / 2, -imageHeight / 2);

			// rotate along the center of the image
			m_transformation.postRotate(m_currentDegree);

			// just move the bitmap 'border' onto the e.g. rotated image,
			// we only need its size
			m_rectF.set(0, 0, imageWidth, imageHeight);
			// Only the bounding box of the rotated image is needed; a 90° turn swaps its width and
			// height.
			m_transformation.mapRect(m_rectF);

			// make sure the image fits into the screen
			float width = m_rectF.width();
			float height = m_rectF.height();
			float scale;
			// The scale fits the whole rotated box. For example, a 1080x1920 canvas with a
			// 4000x3000 box gives 0.5625 < 1.333, so scale = 1080/4000 = 0.27.
			if (1.f * w / h > width / height) {
				// screen is wider than rectangle
				scale = h / height;
			} else {
				// screen is narrower than rectangle
				scale = w / width;
			}

			// scale bitmap to fill as much as possible of old view
			m_transformation.postScale(scale, scale);

			// move the [rotated image center] onto the [canvas center]
			m_transformation.postTranslate(w / 2, h / 2);

			canvas.drawBitmap(m_Bitmap, m_transformation, m_paint);
		}
	}

}
