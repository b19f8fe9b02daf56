// Stand-in for the Matisse media picker (com.zhihu.matisse): one media file of the device's storage.
package com.zhihu.matisse.internal.entity;

import android.net.Uri;

import com.zhihu.matisse.MimeType;

import java.io.File;

public class Item {
    public final String path;
    public final MimeType mimeType;
    /** In bytes. */
    public final long size;
    /** In milliseconds, 0 for an image. */
    public final long duration;

    public Item(File file, MimeType mimeType, long duration) {
        this.path = file.getPath();
        this.mimeType = mimeType;
        this.size = file.length();
        this.duration = duration;
    }

    /**
     * A file Uri here, where Matisse gives a content Uri of the media store.
     */
    public Uri getContentUri() {
        return Uri.fromFile(new File(path));
    }

    public boolean isImage() {
        return mimeType.isImage();
    }

    public boolean isVideo() {
        return !mimeType.isImage();
    }
}
