/*
 * Both save paths share scale and compress. scale decodes the stream and centres the picture in a
 * new width x height ARGB bitmap. compress encodes that bitmap as JPEG in memory, and save writes
 * the bytes to the file. saveWithSizeLimit compresses the one scaled bitmap several times, so the
 * image is decoded only once.
 */
package com.dalvolix.libandroid.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image, scales it into a width x height picture (ScaleMode) and saves that as a JPEG.
 */
public final class ImageScaler {

	private ImageScaler() {
	}

	// quality runs from 0 to 1.
	public static void saveWithQuality(InputStream in, File file, ScaleMode mode, int width, int height, float quality) throws IOException {
		Bitmap bitmap = scale(in, mode, width, height);
		// Maps the 0 to 1 quality onto JPEG's 0 to 100, clamped; for example, 0.855 becomes 86.
		save(file, compress(bitmap, Math.max(0, Math.min(100, Math.round(quality * 100)))));
	}

	// Saves at the best quality whose JPEG has at most limit bytes; IOException when none has.
	public static void saveWithSizeLimit(InputStream in, File file, ScaleMode mode, int width, int height, long limit) throws IOException {
		Bitmap bitmap = scale(in, mode, width, height);
		byte[] best = null;
		int low = 0;
		int high = 100;
		// Binary search over 0 to 100, about seven compressions; it finds the best fit when JPEG
		// size grows with quality.
		while (low <= high) {
			int quality = (low + high) / 2;
			byte[] jpeg = compress(bitmap, quality);
			if (jpeg.length <= limit) {
				best = jpeg;
				// Keeps this fit and tries the higher qualities.
				low = quality + 1;
			} else {
				high = quality - 1;
			}
		}
		if (best == null)
			throw new IOException("no JPEG within " + limit + " bytes");
		save(file, best);
	}

	private static Bitmap scale(InputStream in, ScaleMode mode, int width, int height) throws IOException {
		Bitmap image = BitmapFactory.decodeStream(in);
		if (image == null)
			throw new IOException("not an image");
		// SHOWALL: the largest size that shows the whole image, centred.
		float factor = Math.min((float) width / image.getWidth(), (float) height / image.getHeight());
		// For example, 400 x 200 into 100 x 100 gives a factor of 0.25, a 100 x 50 picture and a y
		// offset of 25. The minimum of 1 keeps a row or column even for a very thin image.
		int w = Math.max(1, Math.round(image.getWidth() * factor));
		int h = Math.max(1, Math.round(image.getHeight() * factor));
		Bitmap scaled = Bitmap.createScaledBitmap(image, w, h, true);
		int[] pixels = new int[w * h];
		scaled.getPixels(pixels, 0, w, 0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// Copies the scaled pixels into the full-size bitmap at the centring offset.
		bitmap.setPixels(pixels, 0, w, (width - w) / 2, (height - h) / 2, w, h);
		image.recycle();
		return bitmap;
	}

	private static byte[] compress(Bitmap bitmap, int quality) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		return out.toByteArray();
	}

	private static void save(File file, byte[] jpeg) throws IOException {
		// Overwrites any existing file.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(jpeg);
		} finally {
			out.close();
		}
	}
}
