/*
 * Wrappers around BitmapFactory that force purgeable, input-shareable decoding into ARGB_8888
 * before decoding a stream or file. Options passed in by callers are modified in place. The
 * one-argument decodeFile builds its own options, which also turn off density scaling and
 * dithering.
 */
package com.pelnoro.shared.objects;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.InputStream;

public class
BitmapFactoryEx {
	@SuppressLint("NewApi")
	public static Bitmap
	decodeStream(InputStream inputStream, @NonNull BitmapFactory.Options options) {
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferredConfig = BitmapEx.getDefaultConfig();
		// The zero Rect is the padding out-parameter, which receives any padding reported by the
		// image.
		return BitmapFactory.decodeStream(inputStream, new Rect(0, 0, 0, 0), options);
	}

	public static Bitmap decodeFile(String filePath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = 0;
		options.inScaled = false;
		options.inDither = false;
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inJustDecodeBounds = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		return BitmapFactory.decodeFile(filePath, options);
	}

	public static Bitmap
	decodeFile(String filePath, BitmapFactory.Options options) {
		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferredConfig = BitmapEx.getDefaultConfig();
		return BitmapFactory.decodeFile(filePath, options);
	}

	public static Bitmap decodeFile(File f, BitmapFactory.Options options) {
		return decodeFile(f.getAbsolutePath(), options);
	}
}
