package com.belritro.xiaobo;

/**
 * Attribute sets of the app's own views, in the order their indices are read.
 */
public class StyleableIds {

    public static class Styleable {
        /**
         * 0 blur radius (integer), 1 downsample factor (integer), 2 overlay colour (color); see
         * the BlurringView declare-styleable in res/values/attrs.xml.
         */
        public static final int[] BlurringView = {
                R.attr.blurRadius, R.attr.downsampleFactor, R.attr.overlayColor
        };
    }
}
