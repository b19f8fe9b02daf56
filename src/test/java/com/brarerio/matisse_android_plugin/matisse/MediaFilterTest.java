/*
 * Checks MediaFilter's refusal messages and its size and duration strings under Robolectric. It
 * uses real files in the app's files directory, so each Item's size is its file's length. Each
 * refusal case sets one limit, so the message shows which check fired. The last case of each test
 * sets every limit at the item's own values and expects acceptance.
 */
package com.brarerio.matisse_android_plugin.matisse;

import static com.brarerio.example.PickerTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.IncapableCause;
import com.zhihu.matisse.internal.entity.Item;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MediaFilterTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File dir = context.getFilesDir();

    private String refusal(MediaFilter filter, Item item) {
        IncapableCause cause = filter.filter(context, item);
        return cause == null ? null : cause.message;
    }

    /**
     * Writes size zero bytes, so the Item built on the file has a size of exactly size.
     */
    private File bytes(String name, int size) throws IOException {
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file;
    }

    @Test
    public void imageLimitsRefuseInOrder() throws IOException {
        // The limits 300 and 100 pass while 299 and 99 refuse, so this image is 300 by 100 and its
        // ratio is 3.0.
        Item wide = new Item(image(new File(dir, "wide.png"), 300, 100), MimeType.PNG, 0);
        // An empty file is refused even with no limits set.
        assertEquals("无效选项，请重新选择", refusal(new MediaFilter.Builder().build(), new Item(bytes("empty.png", 0), MimeType.PNG, 0)));
        // The memory limit is in KB: 1 allows 1024 bytes, so 1025 refuses, and the message shows
        // the limit as 1KB.
        assertEquals("图片大小不能超过1KB", refusal(new MediaFilter.Builder().setImageMemoryLimit(1).build(),
                new Item(bytes("big.png", 1025), MimeType.PNG, 0)));
        assertEquals("图片宽度不能大于299像素，请重新处理图片后再上传哦~", refusal(new MediaFilter.Builder().setImageWidthMaxLimit(299).build(), wide));
        assertEquals("图片高度不能大于99像素，请重新处理图片后再上传哦~", refusal(new MediaFilter.Builder().setImageHeightMaxLimit(99).build(), wide));
        assertEquals("宽高比不能小于3.5", refusal(new MediaFilter.Builder().setImageRadioMinLimit(3.5).build(), wide));
        assertEquals("宽高比不能大于2.5", refusal(new MediaFilter.Builder().setImageRadioMaxLimit(2.5).build(), wide));
        // Ratio, width, height and size limits equal to the item's own values accept it, so these
        // bounds are inclusive.
        assertNull(refusal(new MediaFilter.Builder().setImageWidthMaxLimit(300).setImageHeightMaxLimit(100)
                .setImageRadioMinLimit(3.0).setImageRadioMaxLimit(3.0).setImageMemoryLimit(100).build(), wide));
    }

    @Test
    public void videoLimitsRefuseInOrder() throws IOException {
        File clip = bytes("clip.mp4", 2048);
        // With no limits, a video under 1000 ms counts as too short; the later cases use 1000 ms
        // or more to get past that check.
        assertEquals("视频时长过短，无法上传", refusal(new MediaFilter.Builder().build(), new Item(clip, MimeType.MP4, 999)));
        assertEquals("视频大小不能超过1KB", refusal(new MediaFilter.Builder().setVideoMemoryLimit(1).build(), new Item(clip, MimeType.MP4, 1000)));
        assertEquals("视频长度不能小于2秒钟", refusal(new MediaFilter.Builder().setVideoDurationMinLimit(2).build(), new Item(clip, MimeType.MP4, 1999)));
        assertEquals("视频长度不能大于1分钟", refusal(new MediaFilter.Builder().setVideoDurationLimit(60).build(), new Item(clip, MimeType.MP4, 60001)));
        // 2 KB equals the clip's 2048 bytes and 60 s equals 60000 ms, and both are accepted.
        assertNull(refusal(new MediaFilter.Builder().setVideoMemoryLimit(2).setVideoDurationMinLimit(1).setVideoDurationLimit(60).build(),
                new Item(clip, MimeType.MP4, 60000)));
    }

    @Test
    public void sizesAndDurationsReadInTheirLargestWholeUnit() {
        MediaFilter filter = new MediaFilter.Builder().build();
        // Input is in KB, divided by 1024 per unit with truncation: 1536 gives 1MB, and 2 * 1024 *
        // 1024 gives 2GB.
        assertEquals("0KB", filter.getMemoryStr(0));
        assertEquals("1023KB", filter.getMemoryStr(1023));
        assertEquals("1MB", filter.getMemoryStr(1536));
        assertEquals("2GB", filter.getMemoryStr(2 * 1024 * 1024));
        // Input is in seconds: a negative value reads 0秒, without the 钟 that 59秒钟 has, and 90
        // truncates to 1分钟.
        assertEquals("0秒", filter.getVideoDurationStr(-1));
        assertEquals("59秒钟", filter.getVideoDurationStr(59));
        assertEquals("1分钟", filter.getVideoDurationStr(90));
        assertEquals("2小时", filter.getVideoDurationStr(7200));
    }
}
