/*
 * Pins MediaTypeUtils' check: the text after a path's last dot must match an image or video
 * extension exactly, case included.
 */
package com.brarerio.matisse_android_plugin.matisse;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaTypeUtilsTest {

    @Test
    public void matchesTheLowerCaseExtensionAfterTheLastDot() {
        assertTrue(MediaTypeUtils.isImage("/sdcard/a.b/photo.jpeg"));
        assertTrue(MediaTypeUtils.isVideo("/sdcard/clip.3gpp2"));
        assertFalse(MediaTypeUtils.isImage("/sdcard/photo.JPG"));
        assertFalse(MediaTypeUtils.isVideo("/sdcard/photo.jpg"));
        assertFalse(MediaTypeUtils.isImage(""));
        // A path with no dot is matched as a whole.
        assertTrue(MediaTypeUtils.isImage("png"));
        // A query after the extension defeats the match.
        assertFalse(MediaTypeUtils.isVideo("https://host/clip.mp4?x=1"));
    }
}
