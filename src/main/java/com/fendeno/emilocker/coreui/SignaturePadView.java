/*
 * Lets the user draw a signature by touch and exports it as a base64 PNG data URL. Touch events
 * build the stroke in progress in a Path, which onDraw paints over a white backing bitmap. When
 * the finger lifts, the stroke is burned into that bitmap and the path is emptied. The bitmap is
 * only created in onSizeChanged, so strokes are kept only after the view has been laid out, and
 * toDataUrl reads from that bitmap.
 */
package com.fendeno.emilocker.coreui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/** E-sign pad: touch to draw, exports a PNG data:URL. */
public class SignaturePadView extends View {
	private final Paint paint = new Paint();
	private final Path path = new Path();
	private Bitmap bitmap;
	private Canvas bmpCanvas;
	/**
	 * Set on the first touch-down and cleared only by clear; toDataUrl refuses to export while it
	 * is false.
	 */
	private boolean signed = false;

	public SignaturePadView(Context c) {
		super(c);
		init();
	}

	public SignaturePadView(Context c, AttributeSet a) {
		super(c, a);
		init();
	}

	private void init() {
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(6f);
		setBackgroundColor(Color.WHITE);
	}

	public void clear() {
		signed = false;
		path.reset();
		if (bmpCanvas != null)
			bmpCanvas.drawColor(Color.WHITE);
		invalidate();
	}

	public boolean isSigned() {
		return signed;
	}

	@Override
	protected void onDraw(Canvas c) {
		if (bitmap != null)
			c.drawBitmap(bitmap, 0, 0, null);
		c.drawPath(path, paint);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		if (w > 0 && h > 0) {
			// Rebuilds the backing bitmap at the new size and copies the old one in at the
			// top-left, so strokes survive a resize but are cropped if the view shrinks.
			Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas cv = new Canvas(b);
			cv.drawColor(Color.WHITE);
			if (bitmap != null)
				cv.drawBitmap(bitmap, 0, 0, null);
			bitmap = b;
			bmpCanvas = cv;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			path.moveTo(x, y);
			signed = true;
			break;
		case MotionEvent.ACTION_MOVE:
			path.lineTo(x, y);
			break;
		case MotionEvent.ACTION_UP:
			if (bmpCanvas != null)
				bmpCanvas.drawPath(path, paint);
			path.reset();
			break;
		default:
			// Other actions are not consumed and trigger no redraw.
			return false;
		}
		invalidate();
		return true;
	}

	/** PNG data:URL of the drawn signature. Returns null if nothing drawn. */
	public String toDataUrl() {
		try {
			if (bitmap == null || !signed)
				return null;
			// Downscale wide signatures to at most 600px wide.
			Bitmap out = bitmap;
			int maxW = 600;
			if (out.getWidth() > maxW) {
				// Keeps the aspect ratio: a 1200x400 bitmap becomes 600x200.
				int nh = (int) (out.getHeight() * (float) maxW / out.getWidth());
				out = Bitmap.createScaledBitmap(out, maxW, nh, true);
			}
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// PNG is lossless, so the quality value of 90 has no effect on the output.
			out.compress(Bitmap.CompressFormat.PNG, 90, bo);
			return "data:image/png;base64," + Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
		} catch (Throwable t) {
			return null;
		}
	}
}
