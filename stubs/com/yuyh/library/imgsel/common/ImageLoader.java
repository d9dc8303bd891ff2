/*
 * Stand-in for the image selector's ImageLoader (not served here): the caller's way of showing a
 * picture file in an ImageView.
 */
package com.yuyh.library.imgsel.common;

import android.content.Context;
import android.widget.ImageView;

public interface ImageLoader {
    void displayImage(Context context, String path, ImageView imageView);
}
