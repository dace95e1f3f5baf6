/*
 * Keeps one shared instance, created when the class loads, and passes each URL, target view and
 * listener straight to the Universal Image Loader's shared loader for display.
 */
package com.a.a.b;

import android.widget.ImageView;

import com.fw.gps.util.ImageLoadCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

/** The image loader: shows the image at a URL in an ImageView. */
public class d_2 {
	private static d_2 instance = new d_2();

	public static d_2 a() {
		return instance;
	}

	public void a(String url, ImageView imageView, ImageLoadCallback callback) {
		ImageLoader.getInstance().displayImage(url, imageView, callback);
	}
}
