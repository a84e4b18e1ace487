package com.mivorio.dev756127.app887496;

/**
 * Resource id groups that are not generated into R.
 */
public final class AppResources
{
    public static final class Styleables
    {
        /**
         * The attributes of {@link AspectRatioImageView}, in the index order its constructor reads.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
