package com.melnonor.tecnoventas.app;

import android.content.Context;

/**
 * Kept by the menu adapters and the product screen; they only construct it.
 */
public class ImageLoader {

	public ImageLoader(Context context) {
	}
}
