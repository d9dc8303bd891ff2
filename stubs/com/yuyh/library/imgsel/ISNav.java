/*
 * Stand-in for the image selector library com.yuyh.library.imgsel (not served here). It opens the
 * picture list (ISListActivity) or the camera stand-in (ISCameraActivity) for a result, and keeps
 * the caller's ImageLoader, which the list uses to show pictures.
 */
package com.yuyh.library.imgsel;

import android.app.Activity;
import android.content.Intent;

import com.yuyh.library.imgsel.common.ImageLoader;
import com.yuyh.library.imgsel.config.ISCameraConfig;
import com.yuyh.library.imgsel.config.ISListConfig;
import com.yuyh.library.imgsel.ui.ISCameraActivity;
import com.yuyh.library.imgsel.ui.ISListActivity;

public class ISNav {
    private static final ISNav instance = new ISNav();
    private ImageLoader imageLoader;

    public static ISNav getInstance() {
        return instance;
    }

    public void init(ImageLoader loader) {
        imageLoader = loader;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * The picked paths come back in the String list extra "result".
     */
    public void toListActivity(Activity source, ISListConfig config, int requestCode) {
        source.startActivityForResult(new Intent(source, ISListActivity.class)
                .putExtra(ISListActivity.EXTRA_MAX_NUM, config.multiSelect ? config.maxNum : 1), requestCode);
    }

    /**
     * The photo's path comes back in the String extra "result".
     */
    public void toCameraActivity(Activity source, ISCameraConfig config, int requestCode) {
        source.startActivityForResult(new Intent(source, ISCameraActivity.class), requestCode);
    }
}
