package com.TorriDor.music;

/** Styleable arrays the views read their attributes with. */
final class ViewResources {

    private ViewResources() {
    }

    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
