// Stand-in for the Matisse media picker (com.zhihu.matisse): image metadata.
package com.zhihu.matisse.internal.utils;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public final class PhotoMetadataUtils {
    /** The image's width and height from its bytes; 0 x 0 when it can't be read as an image. */
    public static Point getBitmapBound(ContentResolver resolver, Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = resolver.openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return new Point(0, 0);
        }
        // Clamps the -1 bounds of an undecodable image to 0, where Matisse returns them unchanged.
        return new Point(Math.max(options.outWidth, 0), Math.max(options.outHeight, 0));
    }
}
