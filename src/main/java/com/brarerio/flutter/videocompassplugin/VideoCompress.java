/*
 * Shrinks an H.264 MP4. It decodes every video frame, scales it down with a Lanczos resampler and
 * re-encodes it at a fixed quantiser, while sound tracks are copied packet by packet. The public
 * methods only choose a scale and a quantiser. start posts onStart, runs compress on a new thread,
 * and posts progress, success or failure to the main looper, so listener methods run on the main
 * thread in the order they were posted. compress writes the sound first, then collects decoded
 * pictures in a map keyed by presentation time and encodes the earliest one whenever more than
 * REORDER_DEPTH are waiting.
 */
package com.brarerio.flutter.videocompassplugin;

import android.os.Handler;
import android.os.Looper;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Encoder;
import org.jcodec.codecs.h264.encode.RateControl;
import org.jcodec.codecs.h264.io.model.SliceType;
import org.jcodec.common.Codec;
import org.jcodec.common.DemuxerTrack;
import org.jcodec.common.DemuxerTrackMeta;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.VideoEncoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.MP4TrackType;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.jcodec.containers.mp4.muxer.MP4MuxerTrack;
import org.jcodec.scale.LanczosResampler;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

/**
 * Re-encodes an H.264 MP4 at a smaller picture size, carrying its AAC audio over unchanged. The
 * work runs on its own thread; the listener is called on the main thread.
 */
public class VideoCompress {
    /** Decoded frames held back to put B-frames in display order. */
    private static final int REORDER_DEPTH = 16;

    /**
     * onStart comes first, then onProgress with rising percentages, then onSuccess or onFail.
     */
    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    /** The largest picture: three quarters of the source's width and height. */
    public static void compressVideoHigh(String srcPath, String destPath, CompressListener listener) {
        // Scale 3/4 with quantiser 26, a finer setting than Medium's 30; 1920x1080 becomes
        // 1440x810.
        start(srcPath, destPath, 3, 4, 26, listener);
    }

    /** The smallest picture: half the source's width and height. */
    public static void compressVideoMedium(String srcPath, String destPath, CompressListener listener) {
        // Scale 1/2 with quantiser 30; 1280x720 becomes 640x360.
        start(srcPath, destPath, 1, 2, 30, listener);
    }

    /** Half size for sources wider or taller than 1280, else three quarters. */
    public static void compressVideoAuto(String srcPath, String destPath, CompressListener listener) {
        // A denominator of 0 makes compress choose the scale from the source size; quantiser 28
        // lies between the other two settings.
        start(srcPath, destPath, 0, 0, 28, listener);
    }

    private static void start(String srcPath, String destPath, int scaleNum, int scaleDen, int qp,
                              CompressListener listener) {
        // Bound to the main looper whatever thread calls start, so posts from the worker run on
        // the main thread.
        Handler main = new Handler(Looper.getMainLooper());
        // Posted rather than called, so it runs on the main thread, and before anything the worker
        // posts through the same handler.
        main.post(listener::onStart);
        new Thread(() -> {
            try {
                compress(new File(srcPath), new File(destPath), scaleNum, scaleDen, qp,
                        percent -> main.post(() -> listener.onProgress(percent)));
                main.post(listener::onSuccess);
            } catch (IOException | RuntimeException e) {
                android.util.Log.e("VideoCompress", "compress failed: " + e);
                main.post(listener::onFail);
            }
        }, "VideoCompress").start();
    }

    private interface Progress {
        void onProgress(float percent);
    }

    /**
     * try-with-resources closes both channels on success and on failure; on success muxer.finish
     * has already run.
     */
    private static void compress(File source, File target, int scaleNum, int scaleDen, int qp, Progress progress)
            throws IOException {
        try (SeekableByteChannel in = NIOUtils.readableChannel(source);
             SeekableByteChannel out = NIOUtils.writableChannel(target)) {
            MP4Demuxer demuxer = MP4Demuxer.createMP4Demuxer(in);
            DemuxerTrack video = demuxer.getVideoTrack();
            if (video == null || video.getMeta().getCodec() != Codec.H264) {
                throw new IOException("no H.264 video track");
            }
            DemuxerTrackMeta meta = video.getMeta();
            Size size = meta.getVideoCodecMeta().getSize();
            // The auto setting looks at the longer side. Example: 1920x1080 has 1920 > 1280 and
            // gets 1/2; 1280x720 is not over 1280 and gets 3/4, which gives 960x540.
            if (scaleDen == 0) {
                boolean large = Math.max(size.getWidth(), size.getHeight()) > 1280;
                scaleNum = large ? 1 : 3;
                scaleDen = large ? 2 : 4;
            }
            // Scales, then clears the lowest bit so both sides are even, since 4:2:0 chroma halves
            // each dimension. Example: 1366 at 1/2 is 683, which becomes 682.
            Size outSize = new Size(size.getWidth() * scaleNum / scaleDen & ~1, size.getHeight() * scaleNum / scaleDen & ~1);

            MP4Muxer muxer = MP4Muxer.createMP4MuxerToChannel(out);
            // All sound tracks are read to the end before any video is decoded, and each is added
            // with only its first sample entry; their track ids come before the video track's.
            for (AbstractMP4DemuxerTrack track : demuxer.getTracks()) {
                if (track.getType() == MP4TrackType.SOUND) {
                    MP4MuxerTrack audio = muxer.addTrack(new MP4MuxerTrack(muxer.getNextTrackId(), MP4TrackType.SOUND));
                    audio.addSampleEntry(track.getSampleEntries()[0]);
                    for (Packet packet = track.nextFrame(); packet != null; packet = track.nextFrame()) {
                        audio.addFrame(packet);
                    }
                }
            }

            MuxerTrack outVideo = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(outSize, ColorSpace.YUV420J));
            H264Decoder decoder = H264Decoder.createH264DecoderFromCodecPrivate(meta.getCodecPrivate());
            H264Encoder encoder = new H264Encoder(constantQp(qp));
            // Rounded up to whole 16-pixel macroblocks so that a full decode fits; 1920x1080 gets
            // a 1920x1088 buffer. Every decode reuses this buffer, so each frame is scaled into
            // its own Picture before the next decode overwrites it.
            byte[][] decodeBuffer = Picture.create((size.getWidth() + 15) & ~15, (size.getHeight() + 15) & ~15, ColorSpace.YUV420J).getData();
            ByteBuffer encodeBuffer = ByteBuffer.allocate(outSize.getWidth() * outSize.getHeight() * 6 + 4096);
            // Built from the first frame's cropped size, which can differ from the track's
            // declared size, and reused for every later frame.
            LanczosResampler resampler = null;
            // Both maps are keyed by the packet's pts, so each encoded picture can take the timing
            // of its own source packet.
            TreeMap<Long, Packet> pending = new TreeMap<>();
            TreeMap<Long, Picture> reorder = new TreeMap<>();
            int total = meta.getTotalFrames();
            int done = 0;
            // Keeps looping after the last packet while pictures are still waiting; each such pass
            // has a null packet and skips straight to encoding one.
            for (Packet packet = video.nextFrame(); packet != null || !reorder.isEmpty(); packet = video.nextFrame()) {
                if (packet != null) {
                    Picture decoded = decoder.decodeFrame(packet.getData(), decodeBuffer);
                    if (decoded == null) {
                        throw new IOException("undecodable frame " + packet.getFrameNo());
                    }
                    // cropped() removes the macroblock padding, for example a 1920x1088 decode
                    // back to 1920x1080.
                    decoded = decoded.cropped();
                    if (resampler == null) {
                        resampler = new LanczosResampler(decoded.getSize(), outSize);
                    }
                    // The scaled picture uses the decoder's colour space; the copy put in reorder
                    // is labelled YUV420J, the space declared for the output track, over the same
                    // planes.
                    Picture scaled = Picture.create(outSize.getWidth(), outSize.getHeight(), decoded.getColor());
                    resampler.resample(decoded, scaled);
                    reorder.put(packet.getPts(), Picture.createPicture(scaled.getWidth(), scaled.getHeight(), scaled.getData(), ColorSpace.YUV420J));
                    pending.put(packet.getPts(), packet);
                    // Nothing is encoded until more than REORDER_DEPTH pictures are waiting, so
                    // the 17th decoded frame triggers the first encode. Decode order I0 P3 B1 B2
                    // (pts 0, 3, 1, 2) therefore comes out as 0, 1, 2, 3.
                    if (reorder.size() <= REORDER_DEPTH) {
                        continue;
                    }
                }
                // Takes the picture with the lowest pts; after the input ends this empties the map
                // one picture per pass.
                Map.Entry<Long, Picture> next = reorder.pollFirstEntry();
                Packet timing = pending.remove(next.getKey());
                // The buffer is reused for every frame, so it is cleared first, and the encoded
                // data is cloned before the next encode overwrites it.
                encodeBuffer.clear();
                VideoEncoder.EncodedFrame frame = encoder.encodeFrame(next.getValue(), encodeBuffer);
                // Each output packet takes the pts, timescale and duration of the matching source
                // packet and is numbered 0, 1, 2… in output order; the key-frame flag comes from
                // the encoder.
                outVideo.addFrame(Packet.createPacket(NIOUtils.clone(frame.getData()), timing.getPts(), timing.getTimescale(),
                        timing.getDuration(), done, frame.isKeyFrame() ? Packet.FrameType.KEY : Packet.FrameType.INTER, null));
                done++;
                // Percent of the declared frame count; frame 50 of 200 gives 25.0.
                progress.onProgress(100f * done / total);
            }
            // A stream that stops early fails instead of being finished as a shorter video.
            if (done < total) {
                throw new IOException("video ended at frame " + done + " of " + total);
            }
            // finish writes the MP4 index, so the output is a complete file only after this call.
            muxer.finish();
        }
    }

    /**
     * Every picture starts at qp, whatever its size or slice type, and the other two methods
     * always return 0. The quantiser therefore stays fixed and does not follow a bit budget.
     */
    private static RateControl constantQp(int qp) {
        return new RateControl() {
            @Override
            public int startPicture(Size size, int maxSize, SliceType sliceType) {
                return qp;
            }

            @Override
            public int initialQpDelta() {
                return 0;
            }

            @Override
            public int accept(int bits) {
                return 0;
            }
        };
    }
}
