/*
 * An ImageView that loads a network URL or a local path through Picasso, can shape the image as a
 * circle or a rounded rectangle, and can turn it grayscale. Each setImageNetwork overload stores
 * the shape in imageShaped. It may also build a fallback drawable (generated initials, a resource,
 * or nothing) and then calls loadImage, which picks the Picasso transformation from that shape.
 * Drawables later set on the view pass through the overridden setImageDrawable, which reads
 * styleImage and imageShaped to apply grayscale and reshape the result. Set the shape before
 * starting a load, because both the request and the later drawable handling read the shared field.
 * An optional XML ratio makes onMeasure derive the height from the width.
 */
package com.ralbetec.onclan.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.ralbetec.onclan.R;
import com.ralbetec.onclan.commons.ColorGenerator;
import com.ralbetec.onclan.commons.OnClanUtil;
import com.squareup.picasso.Picasso;

public class PicassoImageView extends ImageView {
	
	private StyleImage styleImage = StyleImage.NONE;
	/**
	 * Stays null until setImageShaped or a setImageNetwork overload runs; null takes the plain,
	 * unshaped branch in every method that checks it.
	 */
	private ImageShaped imageShaped;
	
	/**
	 * Passed unscaled to TextDrawable and RoundedTransformation, but getRoundCorner treats it as
	 * dp and scales it by density.
	 */
	private static final int ROUND_RADIUS = 12;
	
	/**
	 * Width divided by height; the default 0 disables the fixed aspect in onMeasure.
	 */
	private float ratio;
	
	public enum StyleImage {
		GRAY_SCALE, NONE
	}
	
	public enum ImageShaped {
		CIRCLE, ROUND_CORNER, SQUARE
	}

	public PicassoImageView(Context context) {
		super(context);
		
		parseAttrs(context, null);
	}
	
	public PicassoImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		parseAttrs(context, attrs);
	}
	
	public PicassoImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		parseAttrs(context, attrs);
	}
	
	private void parseAttrs(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.PicassoImageView);
			
			// Reads the attribute at the first position the TypedArray reports, falling back to 0
			// when it holds no value.
			ratio = arr.getFloat(arr.getIndex(0), 0);
			
			arr.recycle();
		}
	}
	
	public void setImageNetwork(String url, String name, int width, int height, ImageShaped imageShaped) {
		this.imageShaped = imageShaped;
		Drawable drawable = null;
		// The colour below is derived from the same text, so a given name always gets the same
		// colour for its placeholder.
		String nameChar = OnClanUtil.getDrawText(name);

		// Only CIRCLE gets a round placeholder; ROUND_CORNER, SQUARE and a null shape all get the
		// rounded rectangle.
		if (this.imageShaped == ImageShaped.CIRCLE) {
			drawable = TextDrawable.builder().beginConfig()
					.width(width)
					.height(height)
					.endConfig()
					.buildRound(nameChar.toUpperCase(), ColorGenerator.DEFAULT.getColor(nameChar));
		} else  {
			drawable = TextDrawable.builder().beginConfig()
					.width(width)
					.height(height)
					.endConfig()
					.buildRoundRect(nameChar.toUpperCase(), ColorGenerator.DEFAULT.getColor(nameChar), ROUND_RADIUS);
		}
		loadImage(url, drawable);
	}
	
	public void setImageNetwork(String url, int resIdDefault, ImageShaped imageShaped) {
		Drawable drawable = null;
		try {
			// Catching OutOfMemoryError leaves drawable null, so loadImage then runs with no
			// placeholder or error image.
			drawable = getResources().getDrawable(resIdDefault);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		this.imageShaped = imageShaped;
		loadImage(url, drawable);
	}
	
	public void setImageNetwork(String url, ImageShaped imageShaped) {
		this.imageShaped = imageShaped;
		loadImage(url, null);
	}
	
	/**
	 * Nothing else resets styleImage, so grayscale stays on for every later load on this view. It
	 * is stored before the request starts, and setImageDrawable reads it whenever an image is set.
	 */
	public void setImageNetwork(String url, ImageShaped imageShaped, StyleImage style) {
		styleImage = style;
		setImageNetwork(url, imageShaped);
	}

	private void loadImage(String url, Drawable drawable) {
		// Without a fallback drawable the shape is ignored here: the image is only fit and
		// center-cropped, even for CIRCLE.
		if (drawable != null) {
			
			if (imageShaped == ImageShaped.CIRCLE) {
				// The same drawable serves as placeholder and error image, so an empty or failing
				// URL keeps showing it.
				Picasso.with(getContext()).load(getUrl(url))
						.error(drawable).placeholder(drawable).fit()
						.transform(new CircleTransformation()).centerCrop().into(this);
			} else if (imageShaped == ImageShaped.ROUND_CORNER) {
				Picasso.with(getContext()).load(getUrl(url))
						.error(drawable).placeholder(drawable).fit()
						.transform(new RoundedTransformation(ROUND_RADIUS, 0)).centerCrop().into(this);
			} else {
				Picasso.with(getContext()).load(getUrl(url))
						.error(drawable).placeholder(drawable).fit()
						.centerCrop().into(this);
			}
		} else {
			Picasso.with(getContext()).load(getUrl(url)).fit().centerCrop().into(this);
		}
	}
	
	@Override
	public void setImageDrawable(Drawable drawable) {
		// A null drawable is ignored, so this never clears the view. In grayscale mode the
		// drawable is converted only when it is a BitmapDrawable; other drawables are set as given.
		if (drawable != null) {
			// Only a BitmapDrawable can be converted, because its Bitmap is read directly.
			if (styleImage == StyleImage.GRAY_SCALE && drawable instanceof BitmapDrawable) {
				Bitmap grayBitmap = OnClanUtil.bitmapToGrayscale(((BitmapDrawable) drawable).getBitmap());
				
				// The gray bitmap is reshaped again from imageShaped: a circle through
				// RoundedDrawable, rounded corners through getRoundCorner.
				if (imageShaped == ImageShaped.CIRCLE) {
					super.setImageDrawable(new RoundedDrawable(grayBitmap));
				} else if (imageShaped == ImageShaped.ROUND_CORNER) {
					super.setImageDrawable(new BitmapDrawable(getResources(), getRoundCorner(grayBitmap, ROUND_RADIUS)));
				} else {
					super.setImageDrawable(new BitmapDrawable(getResources(), grayBitmap));
				}
			} else {
				super.setImageDrawable(drawable);
			}
		}
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		// Shapes the bitmap from imageShaped but ignores styleImage, so no grayscale is applied on
		// this path.
		if (imageShaped == ImageShaped.CIRCLE) {
			super.setImageDrawable(new RoundedDrawable(bm));
		} else if (imageShaped == ImageShaped.ROUND_CORNER) {
			super.setImageDrawable(new BitmapDrawable(getResources(), getRoundCorner(bm, ROUND_RADIUS)));
		} else {
			super.setImageBitmap(bm);
		}
	}

	/**
	 * Uses whatever shape was last stored, sets no placeholder, and passes the path to Picasso
	 * without the blank check in getUrl.
	 */
	public void setImagePath(String path) {
		
		if (imageShaped == ImageShaped.CIRCLE) {
			Picasso.with(getContext()).load(path)
				.fit().transform(new CircleTransformation())
				.centerCrop().into(this);
		} else if (imageShaped == ImageShaped.ROUND_CORNER) {
			Picasso.with(getContext()).load(path)
				.fit().transform(new RoundedTransformation(ROUND_RADIUS, 0))
				.centerCrop().into(this);
		} else {
			Picasso.with(getContext()).load(path).fit().centerCrop().into(this);
		}
	}
	
	// Picasso rejects blank paths, so a non-loadable value is passed instead to reach the error drawable
	private String getUrl(String url) {
		if (url == null || url.trim().length() == 0) {
			return "empty";
		} else {
			return url;
		}
	}
	
	/**
	 * Converts r from dp to pixels using the horizontal density: r 12 at xdpi 320 gives 12 × 2 =
	 * 24 px. It paints an opaque rounded-rectangle mask, then draws the bitmap with SRC_IN so only
	 * pixels inside the mask survive. The output has the source's size in ARGB_8888.
	 */
	private Bitmap getRoundCorner(Bitmap bitmap, int r) {
		DisplayMetrics metrics  = getContext().getResources().getDisplayMetrics();
		float dpi = metrics.xdpi;
		int ds = 1;
		
		ds = Math.round(r * (dpi / 160f));
		
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = ds;

		paint.setAntiAlias(true);
		// Clearing to transparent keeps the cut-off corners transparent after compositing.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps the source only where the destination has alpha, so the mask colour matters
		// only for its full alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	public ImageShaped getImageShaped() {
		return imageShaped;
	}

	/**
	 * Affects only loads and image sets made after this call; the image already shown is left as
	 * it is.
	 */
	public void setImageShaped(ImageShaped imageShaped) {
		this.imageShaped = imageShaped;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is ignored and the height is truncated from width / ratio: width 1080
		// with ratio 1.5 gives 720.
		if (ratio > 0) {
			int width = View.MeasureSpec.getSize(widthMeasureSpec);
			int height = (int) (width / ratio);
			
			setMeasuredDimension(width, height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}
