package com.melnonor.tecnoventas.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a picked image through the content resolver, scaled down to about 1024 px on its
 * longer side, as JPEG.
 */
public class ImageCompress {

	private static final int MAX_SIZE = 1024;
	private Context context;

	public ImageCompress(Context context) {
		this.context = context;
	}

	public ByteArrayOutputStream compressImageStream(String uri) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream in = context.getContentResolver().openInputStream(Uri.parse(uri));
		BitmapFactory.decodeStream(in, null, opts);
		in.close();
		// Halves the size while the longer side stays above MAX_SIZE.
		int sample = 1;
		while (Math.max(opts.outWidth, opts.outHeight) / (sample * 2) >= MAX_SIZE)
			sample *= 2;
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		in = context.getContentResolver().openInputStream(Uri.parse(uri));
		Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
		return stream;
	}
}
