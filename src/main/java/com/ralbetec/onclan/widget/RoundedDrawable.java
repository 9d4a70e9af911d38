/*
 * Paints the bitmap through a BitmapShader whose matrix, set in onBoundsChange, centre-crops it to
 * the bounds; draw then fills the inscribed circle with that shader. Alpha and colour filter go to
 * the same paint, and the drawable reports itself translucent because the area outside the circle
 * stays empty.
 */
package com.ralbetec.onclan.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap cropped to the circle inscribed in the drawable's bounds; its intrinsic size is
 * the bitmap's.
 */
public class RoundedDrawable extends Drawable {

	private final Bitmap mBitmap;
	private final Paint mPaint;
	private final BitmapShader mShader;
	private final Matrix mMatrix = new Matrix();

	public RoundedDrawable(Bitmap bitmap) {
		mBitmap = bitmap;
		mShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		mPaint.setShader(mShader);
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		// The larger of the two scales makes the bitmap cover both dimensions: a 200×100 bitmap in
		// 100×100 bounds scales by max(0.5, 1) = 1 and is moved left by 50, so its middle shows.
		super.onBoundsChange(bounds);
		// Centre-crops the bitmap into the bounds, so the circle shows its middle.
		float scale = Math.max((float) bounds.width() / mBitmap.getWidth(),
				(float) bounds.height() / mBitmap.getHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate(bounds.left + (bounds.width() - mBitmap.getWidth() * scale) / 2f,
				bounds.top + (bounds.height() - mBitmap.getHeight() * scale) / 2f);
		// The shader reads this matrix at draw time, so draw itself needs no scaling.
		mShader.setLocalMatrix(mMatrix);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// A radius from the shorter side keeps the circle inside bounds that are not square.
		float radius = Math.min(bounds.width(), bounds.height()) / 2f;
		canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mPaint);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmap.getWidth();
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmap.getHeight();
	}

	@Override
	public void setAlpha(int alpha) {
		mPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		mPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
