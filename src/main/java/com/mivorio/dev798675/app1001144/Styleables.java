package com.mivorio.dev798675.app1001144;

/**
 * The attribute sets that the custom views read, as declared in res/values/attrs.xml.
 */
final class Styleables {
    private Styleables() {
    }

    static final class StyleableAttrs {
        /**
         * Indices 0 adjustMode, 1 heightRatio, 2 ratioAnchor, 3 widthRatio.
         */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private StyleableAttrs() {
        }
    }
}
