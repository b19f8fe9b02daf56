// Stand-in for the Matisse media picker (com.zhihu.matisse): where a camera shot is stored.
package com.zhihu.matisse.internal.entity;

public class CaptureStrategy {
    /** True: the shared Pictures folder; false: the app's own. */
    public final boolean isPublic;
    /** The FileProvider authority that hands the camera its output Uri. */
    public final String authority;

    public CaptureStrategy(boolean isPublic, String authority) {
        this.isPublic = isPublic;
        this.authority = authority;
    }
}
