/*
 * Static bitmap utilities for the default ARGB_8888 config, scaling to exact or bounded sizes,
 * writing compressed images to files, rounded corners and cropping. File writes go through a
 * temporary part file inside a synchronized method. writeAsyncToFile queues writes on one
 * low-priority worker thread, so they run one at a time. The size helpers work on SizeEx values,
 * either given directly or read from a file through BitmapMetaData.
 */
package com.pelnoro.shared.objects;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class
BitmapEx {
	/*
		Default Bitmap Config
	 */

	public static Bitmap.Config
	getDefaultConfig() {
		return Bitmap.Config.ARGB_8888;
	}

	/*
		Bitmap Resize
	 */

	public static Bitmap
	getResizedBitmap(Bitmap image, int newWidth, int newHeight) {
		int width = image.getWidth();
		int height = image.getHeight();
		// Uses separate x and y scales, so aspect ratio is not kept: 200x100 to 50x50 scales by
		// 0.25 and 0.5.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		return Bitmap.createBitmap(image, 0, 0, width, height, matrix, false);
	}

	public static SizeEx getBitmapSizeByMaxSize(SizeEx src, int maxWidth, int maxHeight) {
		// Non-positive bounds, a null size or a zero dimension all return null.
		if ((maxWidth <= 0) || (maxHeight <= 0) || (src == null) || (src.w == 0) || (src.h == 0)) {
			return null;
		}

		// Only a source strictly smaller than both bounds is returned as an unscaled copy; a side
		// equal to its bound falls through with factor 1.
		if ((maxWidth > src.w) && (maxHeight > src.h)) {
			return new SizeEx(src);
		}

		// Takes the tighter of the two ratios so both sides fit: 4000x3000 within 1000x1000 gives
		// factor 0.25 and 1000x750, and the casts truncate.
		float factor = Math.min(((float) maxWidth) / src.w, ((float) maxHeight) / src.h);
		return SizeEx.valueOf((int) (src.w * factor), (int) (src.h * factor));
	}

	public static SizeEx getBitmapSizeByMaxSize(File src, int maxWidth, int maxHeight) {
		return getBitmapSizeByMaxSize(BitmapMetaData.getBitmapSize(src), maxWidth, maxHeight);
	}

	/*
		Bitmap To File
	 */

	public static void
	writeToFile(final Bitmap bmp, final File file, final Bitmap.CompressFormat format) {
		// Uses a fixed compression quality of 85.
		BitmapEx.writeToFile(bmp, file, format, 85);
	}

	public static synchronized void writeToFile(final Bitmap bmp, final File file, final Bitmap.CompressFormat format, final int quality) {
		if (bmp == null) { return; }
		file.getParentFile().mkdirs();
		// The part file name carries the current time; compressing into it first keeps a
		// half-written image from appearing under the final name.
		File tmpFile = new File(file.getAbsolutePath() + ".part-" + System.currentTimeMillis());
		try {
			FileOutputStream os = new FileOutputStream(tmpFile);
			bmp.compress(format, quality, os);
			os.close();

			// When the target already exists it is left as is, and the finally block deletes the
			// newly written part file.
			if (file.exists() == false) {
				tmpFile.renameTo(file);
			}

		} catch (Exception x1) {
			x1.printStackTrace();
		} finally {
			// Removes the part file whenever the rename did not take place.
			if (tmpFile.exists() == true) { tmpFile.delete(); }
		}
	}

	/*
		Async
	 */

	private static Executor asyncWriter = Executors.newSingleThreadExecutor(new LowPriorityThreadFactory());

	public static void
	writeAsyncToFile(final Bitmap bmp, final File file, final Bitmap.CompressFormat format) {
		BitmapEx.asyncWriter.execute(new Runnable() {
			@Override
			public void run() {
				BitmapEx.writeToFile(bmp, file, format);
			}
		});

	}

	/*
		Rounded Corner Bitmap
	 */

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		// Draws an opaque rounded-rectangle mask, then SRC_IN keeps the source pixels only inside
		// it, so corners of radius pixels turn transparent and the mask color never shows.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
				.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = pixels;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		paint.setXfermode(new android.graphics.PorterDuffXfermode(android.graphics.PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/*
		Scale & crop
	 */

	public static Bitmap scaleBitmap(Bitmap src, int w, int h) {
		// Marks the passed source bitmap as having alpha, then draws it stretched to exactly w by
		// h with filtering onto a cleared ARGB_8888 bitmap.
		src.setHasAlpha(true);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.setHasAlpha(true);
		Canvas c = new Canvas(b);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);

		p.setFlags(p.getFlags() | Paint.FILTER_BITMAP_FLAG);
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		p.setDither(true);

		c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		c.drawBitmap(src, new Rect(0, 0, src.getWidth(), src.getHeight()), new Rect(0, 0, w, h), p);

		return b;
	}

	public static Bitmap cropImage(Bitmap bitmap, int nX, int nY, int nWidth, int nHeight) {
		try {
			// Negative origins clamp to 0 and oversized sizes to the bitmap's size, but x plus
			// width past the edge still throws and returns null: on a 100-wide bitmap, x=50 with
			// width 100 gives null.
			if (nX < 0) {
				nX = 0;
			}
			if (nY < 0) {
				nY = 0;
			}

			if (nWidth > bitmap.getWidth()) {
				nWidth = bitmap.getWidth();
			}
			if (nHeight > bitmap.getHeight()) {
				nHeight = bitmap.getHeight();
			}
			return Bitmap.createBitmap(bitmap, nX, nY, nWidth, nHeight);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
