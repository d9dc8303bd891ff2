/*
 * Stand-in for the image selector's camera settings (not served here); the stand-in camera does
 * not crop.
 */
package com.yuyh.library.imgsel.config;

public class ISCameraConfig {
    public static class Builder {
        public Builder needCrop(boolean needCrop) {
            return this;
        }

        public ISCameraConfig build() {
            return new ISCameraConfig();
        }
    }
}
