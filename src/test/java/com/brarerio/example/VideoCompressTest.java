/*
 * Runs the VIDEO channel's compression methods on a bundled 10-frame clip and inspects each output
 * with the jcodec MP4 demuxer. compress sends one call with the quality, the source path and the
 * compassPath target, waits for the answer from the background work and removes it, so answers
 * works as a queue. Progress calls sent back to Dart are collected in host.sentBack.
 */
package com.brarerio.example;

import static com.brarerio.example.Host.VIDEO;
import static com.brarerio.example.Host.args;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class VideoCompressTest {
    /** 176 x 144, 10 frames of H.264 with B-frames, and AAC audio. */
    private final File source = new File(getClass().getResource("/clip.mp4").getPath());
    private final File dir = RuntimeEnvironment.getApplication().getFilesDir();
    /**
     * JUnit creates a new instance per test, so answers and sentBack start empty for each one.
     */
    private final Host host = new Host();

    private Object compress(String method, Object quality, String path, File target) {
        host.call(VIDEO, method, args("quality", quality, "path", path, "compassPath", target.getPath()));
        // Compression finishes off the main thread, so the single idle inside call is not enough.
        Host.await(() -> !host.answers.isEmpty());
        return host.answers.remove(0);
    }

    /** The compressed file's picture width and height, after checking it holds every frame and the audio. */
    private java.util.List<Integer> videoSize(File file) throws Exception {
        // Besides the size check, an output passes only if it is smaller than the source, is H.264
        // with all 10 frames, keeps exactly one audio track and yields a readable first frame.
        assertTrue(file.length() < source.length());
        MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(file));
        DemuxerTrackMeta meta = demuxer.getVideoTrack().getMeta();
        assertEquals(Codec.H264, meta.getCodec());
        assertEquals(10, meta.getTotalFrames());
        assertEquals(1, demuxer.getAudioTracks().size());
        assertNotNull(demuxer.getVideoTrack().nextFrame());
        return Arrays.asList(meta.getVideoCodecMeta().getSize().getWidth(), meta.getVideoCodecMeta().getSize().getHeight());
    }

    @Test
    public void compassVideoAnswersTrueAndSendsProgress() throws Exception {
        File target = new File(dir, "auto.mp4");
        assertEquals(true, compress("compassVideo", null, source.getPath(), target));
        // With a null quality the 176 x 144 source comes out at 132 x 108, three quarters in each
        // side.
        assertEquals(Arrays.asList(132, 108), videoSize(target));
        // Exactly ten calls come back, and the last is onProgress with 100f.
        assertEquals(10, host.sentBack.size());
        assertEquals("onProgress", host.sentBack.get(9).method);
        assertEquals(100f, host.sentBack.get(9).arguments);
    }

    @Test
    public void compassVideoTestPicksThePresetByQuality() throws Exception {
        File medium = new File(dir, "medium.mp4");
        File high = new File(dir, "high.mp4");
        File auto = new File(dir, "auto.mp4");
        assertEquals(Arrays.asList(true, true, true), Arrays.asList(compress("compassVideoTest", 2, source.getPath(), medium),
                compress("compassVideoTest", 3, source.getPath(), high), compress("compassVideoTest", 4, source.getPath(), auto)));
        // Quality 2 halves each side, to 88 x 72. Quality 3 keeps three quarters, like quality 4,
        // whose file is smaller.
        assertEquals(Arrays.asList(88, 72), videoSize(medium));
        assertEquals(Arrays.asList(132, 108), videoSize(high));
        assertTrue(high.length() > auto.length());
        // A quality with no preset, such as 5, answers false.
        assertEquals(false, compress("compassVideoTest", 5, source.getPath(), new File(dir, "other.mp4")));
    }

    @Test
    public void compressionAnswersFalseForAMissingFileOrNoVideo() throws Exception {
        File text = new File(dir, "notes.mp4");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a video".getBytes());
        }
        // A missing source and a file that is not a video both answer false, and no progress is
        // ever sent.
        assertEquals(false, compress("compassVideo", null, new File(dir, "missing.mp4").getPath(), new File(dir, "a.mp4")));
        assertEquals(false, compress("compassVideoTest", 3, text.getPath(), new File(dir, "b.mp4")));
        assertEquals(Collections.emptyList(), host.sentBack);
    }
}
