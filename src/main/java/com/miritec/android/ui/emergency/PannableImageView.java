package com.miritec.android.ui.emergency;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ZoomControls;

/**
 * A picture the user pans by dragging and zooms with the zoom controls. draw() gives what is
 * shown, which ImageUploadActivity uploads.
 */
public class PannableImageView extends ImageView {

	private static final float ZOOM_STEP = 1.25f;

	private final Matrix matrix = new Matrix();
	private float lastX, lastY;

	public PannableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	/**
	 * Shows the bitmap scaled so that its shorter side is size pixels.
	 */
	public void setImage(Bitmap bm, int size) {
		setImageBitmap(bm);
		float scale = (float) size / Math.min(bm.getWidth(), bm.getHeight());
		matrix.setScale(scale, scale);
		setImageMatrix(matrix);
	}

	public void setZoomControl(ZoomControls zoom) {
		zoom.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoom(ZOOM_STEP);
			}
		});
		zoom.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				zoom(1 / ZOOM_STEP);
			}
		});
	}

	private void zoom(float factor) {
		matrix.postScale(factor, factor, getWidth() / 2f, getHeight() / 2f);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
			setImageMatrix(matrix);
			// fall through: the next move is measured from here
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
