/*
 * Stand-in for the image selector's list settings (not served here). The list keeps to
 * multiSelect and maxNum; the colours, crop, camera cell and remembered picks are taken and not
 * used, since the stand-in list has none of them.
 */
package com.yuyh.library.imgsel.config;

public class ISListConfig {
    public final boolean multiSelect;
    public final int maxNum;

    private ISListConfig(Builder builder) {
        multiSelect = builder.multiSelect;
        maxNum = builder.maxNum;
    }

    public static class Builder {
        private boolean multiSelect = true;
        private int maxNum = 9;

        public Builder multiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
            return this;
        }

        public Builder maxNum(int maxNum) {
            this.maxNum = maxNum;
            return this;
        }

        public Builder rememberSelected(boolean rememberSelected) {
            return this;
        }

        public Builder statusBarColor(int color) {
            return this;
        }

        public Builder titleBgColor(int color) {
            return this;
        }

        public Builder needCrop(boolean needCrop) {
            return this;
        }

        public Builder needCamera(boolean needCamera) {
            return this;
        }

        public ISListConfig build() {
            return new ISListConfig(this);
        }
    }
}
