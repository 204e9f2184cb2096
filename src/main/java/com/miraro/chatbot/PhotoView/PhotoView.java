package com.miraro.chatbot.PhotoView;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView of the full-screen picture. After enable() the picture can be zoomed with two fingers;
 * a plain tap still reaches the click listener.
 */
public class PhotoView extends ImageView {

	private static final float MAX_SCALE = 3f;

	private ScaleGestureDetector scaleDetector;
	private Matrix zoomMatrix = new Matrix();
	private ScaleType baseScaleType;
	private float scale = 1f;
	private boolean scaling;

	public PhotoView(Context context) {
		super(context);
	}

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PhotoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Turns pinch zoom on, between the fitted size and MAX_SCALE times it.
	 */
	public void enable() {
		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = Math.max(1f / scale, Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
				// The first zoom starts from the matrix the layout's scale type produced.
				if (getScaleType() != ScaleType.MATRIX) {
					baseScaleType = getScaleType();
					zoomMatrix.set(getImageMatrix());
					setScaleType(ScaleType.MATRIX);
				}
				scale *= factor;
				zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				setImageMatrix(zoomMatrix);
				return true;
			}
		});
	}

	/**
	 * A new picture is shown unzoomed.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		if (baseScaleType != null) {
			setScaleType(baseScaleType);
			baseScaleType = null;
		}
		scale = 1f;
		super.setImageDrawable(drawable);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (scaleDetector == null) {
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			scaling = false;
		}
		if (scaleDetector.isInProgress()) {
			scaling = true;
		}
		if (scaling) {
			// A pinch is not a tap: the click listener must not fire when it ends.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
