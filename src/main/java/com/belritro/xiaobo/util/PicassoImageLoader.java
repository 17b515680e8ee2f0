/*
 * Connects the banner library's image loader to Picasso: the path object is turned into a string
 * with String.valueOf and loaded straight into the view.
 */
package com.belritro.xiaobo.util;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.youth.banner.loader.ImageLoader;

/**
 * Loads the banner's images, given as URLs, with Picasso.
 */
public class PicassoImageLoader extends ImageLoader {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {
        Picasso.with(context).load(String.valueOf(path)).into(imageView);
    }
}
