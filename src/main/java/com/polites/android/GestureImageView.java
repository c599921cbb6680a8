package com.polites.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose image follows the fingers: one finger drags it, two fingers pinch it larger
 * or smaller around their focus. The moves are applied around ImageView's own drawing.
 */
public class GestureImageView extends ImageView {
	private final Matrix mGestureMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	private boolean mDragging = false; // mLastX/mLastY hold the one finger's last position
	private float mLastX;
	private float mLastY;

	public GestureImageView(Context context) {
		super(context);
		init(context);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mScaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float factor = detector.getScaleFactor();
						mGestureMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						invalidate();
						return true;
					}
				});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDragging = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag goes on, or starts again once a pinch has left one finger down.
			if (event.getPointerCount() == 1) {
				if (mDragging) {
					mGestureMatrix.postTranslate(x - mLastX, y - mLastY);
					invalidate();
				}
				mDragging = true;
			}
			break;
		default: // a second finger, or the last one leaving
			mDragging = false;
		}
		mLastX = x;
		mLastY = y;
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.concat(mGestureMatrix);
		super.onDraw(canvas);
		canvas.restore();
	}
}
