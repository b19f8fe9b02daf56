/*
 * Shared constants: screen orientation names, request codes for the pick, crop and pick-then-crop
 * results, and default picker settings.
 */
package com.brarerio.matisse_android_plugin.matisse;

/**
 * 常量
 */
public interface MetisseConstant {

    String SCREEN_SENSOR = "sensor";//系统默认
    String SCREEN_LANDSCAPE = "landscape";
    String SCREEN_PORTRAIT = "portrait";
    /**
     * The three request codes must stay distinct so each returning result can be told apart.
     */
    int REQUEST_CODE_MATISSE = 10; //选择媒体返回的requestCode
    int REQUEST_CODE_CLIP = 20; //裁剪后返回的requestCode
    int REQUEST_MATISSE_TO_CLIP = 30; //选择图片后跳转裁剪的requestCode

    /**
     * A negative limit is treated as no limit by MediaFilter's greater-than-zero guards if passed
     * there.
     */
    int DEFAULT_VIDEO_DURATION_LIMIT = -1; //单位 s
    int DEFAULT_IMAGE_MEMORY_LIMIT = -1;
    int DEFAULT_SPAN_COUNT = 3;
    boolean DEFAULT_MIX_SELECT = false;
    int DEFAULT_CLIP_SCALE_X = 1;   //裁剪x放大
    int DEFAULT_CLIP_SCALE_Y = 1;   //裁剪y放大
}
