/*
 * Classifies a path or URL as image or video by the text after its last dot, matched exactly
 * against fixed extension lists. An empty or null input is neither.
 */
package com.brarerio.matisse_android_plugin.matisse;

import android.text.TextUtils;

/**
 * 图片/视频判断工具
 */
public class MediaTypeUtils {

    public static boolean isImage(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // With no dot, lastIndexOf gives -1, so the whole string becomes the extension; the match
        // is case-sensitive, so "JPG" fails, and a trailing query such as "a.mp4?x=1" leaves
        // "mp4?x=1", which also fails.
        String extend = url.substring(url.lastIndexOf(".") + 1);
        return TextUtils.equals(extend, "jpg")
                || TextUtils.equals(extend, "jpeg")
                || TextUtils.equals(extend, "png")
                || TextUtils.equals(extend, "bmp")
                || TextUtils.equals(extend, "webp");
    }

    public static boolean isVideo(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String extend = url.substring(url.lastIndexOf(".") + 1);
        return TextUtils.equals(extend, "mpeg")
                || TextUtils.equals(extend, "mpg")
                || TextUtils.equals(extend, "mp4")
                || TextUtils.equals(extend, "mov")
                || TextUtils.equals(extend, "3gp")
                || TextUtils.equals(extend, "mkv")
                || TextUtils.equals(extend, "webm")
                || TextUtils.equals(extend, "ts")
                || TextUtils.equals(extend, "avi")
                || TextUtils.equals(extend, "3gpp")
                || TextUtils.equals(extend, "3gpp2")
                || TextUtils.equals(extend, "3g2")
                || TextUtils.equals(extend, "m4v");
    }
}
