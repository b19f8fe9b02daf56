/*
 * Checks each media item offered for selection against optional size, pixel, aspect-ratio and
 * duration limits, returning the first reason it fails or null to accept it. The nested Builder
 * collects the limits and build() passes them to the constructor, after which they never change.
 * filter() reads the image bounds once, rejects empty items, then runs the image branch or the
 * video branch in a fixed order, so the earliest failing check decides the message. getMemoryStr
 * and getVideoDurationStr turn limits into readable units for those messages.
 */
package com.brarerio.matisse_android_plugin.matisse;

import android.content.Context;
import android.graphics.Point;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.filter.Filter;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;
import com.zhihu.matisse.internal.utils.PhotoMetadataUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 1、视频大小
 * 2、图片大小
 * 3、视频时长
 * 4、图片分辨率
 * 5、图片宽高比
 */
public class MediaFilter extends Filter {
    private int mVideoDurationLimit; //单位 s
    private int mVideoDurationMinLimit; //单位 s
    private int mVideoMemoryLimit;   //单位 kb
    private int mImageMemoryLimit;   //单位 kb
    private double mImageRadioMaxLimit;
    private double mImageRadioMinLimit;  //宽/高
    private int mImageWidthMaxLimit;     //px
    private int mImageHeightMaxLimit;    //px

    /**
     * Parameter order puts the ratio maximum before the minimum, which differs from the field
     * order, so callers must match this signature exactly.
     */
    public MediaFilter(int mVideoDurationLimit, int mVideoDurationMinLimit, int mVideoMemoryLimit, int mImageMemoryLimit, double mImageRadioMaxLimit, double mImageRadioMinLimit, int mImageWidthMaxLimit, int mImageHeightMaxLimit) {
        this.mImageMemoryLimit = mImageMemoryLimit;
        this.mVideoDurationLimit = mVideoDurationLimit;
        this.mVideoDurationMinLimit = mVideoDurationMinLimit;
        this.mVideoMemoryLimit = mVideoMemoryLimit;
        this.mImageRadioMinLimit = mImageRadioMinLimit;
        this.mImageRadioMaxLimit = mImageRadioMaxLimit;
        this.mImageWidthMaxLimit = mImageWidthMaxLimit;
        this.mImageHeightMaxLimit = mImageHeightMaxLimit;
    }

    /**
     * Reports GIF as the only entry in the set of constrained types.
     */
    @Override
    public Set<MimeType> constraintTypes() {
        return new HashSet<MimeType>() {
            {
                add(MimeType.GIF);
            }
        };
    }

    /**
     * Any limit of zero or below skips its check, so a filter built from an untouched Builder only
     * rejects empty items and videos under one second.
     */
    @Override
    public IncapableCause filter(Context context, Item item) {
        // Bounds are read before any type check, so this lookup also runs for videos, which never
        // use the result.
        Point size = PhotoMetadataUtils.getBitmapBound(context.getContentResolver(), item.getContentUri());
        //选项无效
        if (item.size == 0) {
            return new IncapableCause(1, "无效选项，请重新选择");
        }
        if (item.isImage()) {
            //图片大小
            if (mImageMemoryLimit > 0 && item.size > mImageMemoryLimit * 1024L) {
                return new IncapableCause(1, "图片大小不能超过" + getMemoryStr(mImageMemoryLimit));
            }
            //图片宽度
            if (mImageWidthMaxLimit > 0 && size.x > mImageWidthMaxLimit) {
                return new IncapableCause(1, "图片宽度不能大于" + mImageWidthMaxLimit + "像素，请重新处理图片后再上传哦~");
            }
            //图片高度
            if (mImageHeightMaxLimit > 0 && size.y > mImageHeightMaxLimit) {
                return new IncapableCause(1, "图片高度不能大于" + mImageHeightMaxLimit + "像素，请重新处理图片后再上传哦~");
            }
            //宽高比
            double radio = size.x * 1.0 / size.y;
            if (mImageRadioMinLimit > 0 && radio < mImageRadioMinLimit) {
                return new IncapableCause(1, "宽高比不能小于" + mImageRadioMinLimit);
            }
            if (mImageRadioMaxLimit > 0 && radio > mImageRadioMaxLimit) {
                return new IncapableCause(1, "宽高比不能大于" + mImageRadioMaxLimit);
            }
        }
        if (item.isVideo()) {
            //视频时长
            if (item.duration < 1000) {
                return new IncapableCause(1, "视频时长过短，无法上传");
            }
            //视频大小
            if (mVideoMemoryLimit > 0 && item.size > mVideoMemoryLimit * 1024L) {
                return new IncapableCause(1, "视频大小不能超过" + getMemoryStr(mVideoMemoryLimit));
            }
            //视频时长
            if (mVideoDurationMinLimit > 0 && item.duration < mVideoDurationMinLimit * 1000) {
                return new IncapableCause(1, "视频长度不能小于" + getVideoDurationStr(mVideoDurationMinLimit));
            }
            //视频时长
            if (mVideoDurationLimit > 0 && item.duration > mVideoDurationLimit * 1000) {
                return new IncapableCause(1, "视频长度不能大于" + getVideoDurationStr(mVideoDurationLimit));
            }
        }
        // Null tells the caller the item passed every check.
        return null;
    }

    /**
     * Input is in KB and each step truncates, so 1536 gives "1MB" and 1048576 gives "1GB".
     */
    String getMemoryStr(int size) {
        if (size <= 0) {
            return "0KB";
        }
        if (size < 1024) {
            return size + "KB";
        }
        if (size < 1024 * 1024) {
            return (size / 1024) + "MB";
        }
        return (size / 1024 / 1024) + "GB";
    }

    /**
     * Input is in seconds and truncates to the largest whole unit, so 90 gives one minute and 7200
     * gives two hours.
     */
    String getVideoDurationStr(int duration) {
        if (duration <= 0) {
            return "0秒";
        }
        if (duration < 60) {
            return duration + "秒钟";
        }
        if (duration < 60 * 60) {
            return (duration / 60) + "分钟";
        }
        return (duration / 60 / 60) + "小时";
    }

    /**
     * Fields left unset stay 0, which disables the matching check in filter().
     */
    static class Builder {
        int mVideoDurationLimit; //单位 s
        int mVideoDurationMinLimit; //单位 s
        int mVideoMemoryLimit;   //单位 kb
        int mImageMemoryLimit;   //单位 kb
        double mImageRadioMaxLimit;
        double mImageRadioMinLimit;  //宽/高
        int mImageWidthMaxLimit;     //px
        int mImageHeightMaxLimit;    //px

        Builder setVideoDurationLimit(int mVideoDurationLimit) {
            this.mVideoDurationLimit = mVideoDurationLimit;
            return this;
        }

        Builder setVideoDurationMinLimit(int mVideoDurationMinLimit) {
            this.mVideoDurationMinLimit = mVideoDurationMinLimit;
            return this;
        }

        Builder setVideoMemoryLimit(int mVideoMemoryLimit) {
            this.mVideoMemoryLimit = mVideoMemoryLimit;
            return this;
        }

        Builder setImageMemoryLimit(int mImageMemoryLimit) {
            this.mImageMemoryLimit = mImageMemoryLimit;
            return this;
        }

        Builder setImageRadioMaxLimit(double mImageRadioMaxLimit) {
            this.mImageRadioMaxLimit = mImageRadioMaxLimit;
            return this;
        }

        Builder setImageRadioMinLimit(double mImageRadioMinLimit) {
            this.mImageRadioMinLimit = mImageRadioMinLimit;
            return this;
        }

        Builder setImageWidthMaxLimit(int mImageWidthMaxLimit) {
            this.mImageWidthMaxLimit = mImageWidthMaxLimit;
            return this;
        }

        Builder setImageHeightMaxLimit(int mImageHeightMaxLimit) {
            this.mImageHeightMaxLimit = mImageHeightMaxLimit;
            return this;
        }

        MediaFilter build() {
            // Arguments follow the constructor's order, ratio maximum then minimum, rather than
            // the field order above.
            return new MediaFilter(mVideoDurationLimit,
                    mVideoDurationMinLimit,
                    mVideoMemoryLimit,
                    mImageMemoryLimit,
                    mImageRadioMaxLimit,
                    mImageRadioMinLimit,
                    mImageWidthMaxLimit,
                    mImageHeightMaxLimit);
        }
    }
}
