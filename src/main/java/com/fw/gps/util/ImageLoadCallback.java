package com.fw.gps.util;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/** The listener handed to the image loader with each image. */
public class ImageLoadCallback extends SimpleImageLoadingListener {
}
