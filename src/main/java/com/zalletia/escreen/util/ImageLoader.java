package com.zalletia.escreen.util;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.io.File;

/** Thumbnails of phone pictures in the file lists, loaded and cached by Glide. */
public class ImageLoader {

    private static final ImageLoader instance = new ImageLoader();

    public static ImageLoader getInstance() {
        return instance;
    }

    /** The Uri is a bare file path, as the adapters build it. */
    public void loadImage(ImageView view, Uri uri) {
        Glide.with(view.getContext()).load(new File(uri.toString())).centerCrop().into(view);
    }
}
