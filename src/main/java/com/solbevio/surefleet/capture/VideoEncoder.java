/*
 * Keeps a rolling in-memory window of H.264 output from a Surface-fed MediaCodec and writes it to
 * MP4 when asked. Frames are drawn into getInputSurface, a caller pulls finished output with
 * drain, and add trims the deque so it spans at most spanUs and begins at a key frame.
 * startRecording posts saveVideo to a private HandlerThread, which copies the deque and the output
 * format under the frames lock and muxes the copy, so drain can keep filling the buffer meanwhile.
 * release quits that thread and then stops and releases the codec.
 */
package com.solbevio.surefleet.capture;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * H.264 encoder fed through its input Surface. The encoded frames of the last spanSeconds are
 * kept in memory; startRecording writes them to an MP4 file on the encoder's own thread.
 */
public class VideoEncoder {
    private static final String TAG = "VideoEncoder";

    private static final String MIME_TYPE = "video/avc";
    /**
     * Passed as KEY_I_FRAME_INTERVAL; because add trims the buffer to begin at a key frame, this
     * spacing also decides roughly how much of the span that trim can cut off.
     */
    private static final int IFRAME_INTERVAL = 1;   // seconds between key frames

    /** Told on the encoder's thread when a clip is written. */
    public interface Callback {
        void notifySaved(int totalFrames);
    }

    /** One encoded frame. */
    private static class Frame {
        /**
         * A private copy made in drain, since the codec's output ByteBuffer is handed back to the
         * codec as soon as it is released.
         */
        final byte[] data;
        final long presentationTimeUs;
        final int flags;

        Frame(byte[] data, long presentationTimeUs, int flags) {
            this.data = data;
            this.presentationTimeUs = presentationTimeUs;
            this.flags = flags;
        }

        boolean isKeyFrame() {
            return (flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        }
    }

    private final MediaCodec encoder;
    private final Surface inputSurface;
    /**
     * Reused by every drain call, so drain is meant to run on one thread at a time.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    /**
     * Largest allowed gap in microseconds between the oldest and the newest buffered frame.
     */
    private final long spanUs;
    private final Callback callback;
    private final HandlerThread thread;
    private final Handler handler;

    // Guarded by frames.
    private final ArrayDeque<Frame> frames = new ArrayDeque<>();
    /**
     * Null until the codec reports INFO_OUTPUT_FORMAT_CHANGED; saveVideo writes nothing while it
     * is null, because the muxer track is built from it.
     */
    private MediaFormat outputFormat;

    public VideoEncoder(int width, int height, int bitRate, int frameRate, int spanSeconds,
            Callback callback) throws IOException {
        // The long literal makes the product a long, e.g. spanSeconds 30 gives 30,000,000 µs with
        // no int overflow.
        this.spanUs = spanSeconds * 1000000L;
        this.callback = callback;

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
        // COLOR_FormatSurface means frames arrive through the Surface from createInputSurface, not
        // through codec input buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
        Log.d(TAG, "format: " + format);

        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires createInputSurface after configure and before start.
        inputSurface = encoder.createInputSurface();
        encoder.start();

        // This thread only runs saveVideo, so file writing never blocks whoever calls drain.
        thread = new HandlerThread(TAG);
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    /** The Surface to draw frames into. */
    public Surface getInputSurface() {
        return inputSurface;
    }

    /** Takes whatever output the encoder has ready, without waiting, into the rolling buffer. */
    public void drain() {
        while (true) {
            // A timeout of 0 makes this non-blocking; the loop ends on INFO_TRY_AGAIN_LATER, when
            // nothing more is ready.
            int index = encoder.dequeueOutputBuffer(bufferInfo, 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                break;
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // Set under the frames lock because saveVideo reads it from the handler thread.
                synchronized (frames) {
                    outputFormat = encoder.getOutputFormat();
                }
                Log.d(TAG, "encoder output format changed: " + outputFormat);
            } else if (index < 0) {
                Log.w(TAG, "unexpected result from dequeueOutputBuffer: " + index);
            } else {
                // Codec config data already travels in the output format.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size != 0) {
                    @SuppressWarnings("deprecation")
                    ByteBuffer encoded = encoder.getOutputBuffers()[index];
                    encoded.position(bufferInfo.offset);
                    encoded.limit(bufferInfo.offset + bufferInfo.size);
                    byte[] data = new byte[bufferInfo.size];
                    encoded.get(data);
                    add(new Frame(data, bufferInfo.presentationTimeUs, bufferInfo.flags));
                }
                // Every dequeued index is released, skipped config or empty buffers included;
                // otherwise the codec runs out of output buffers and stops producing.
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.w(TAG, "reached end of stream unexpectedly");
                    break;
                }
            }
        }
    }

    /** Writes the buffered frames, from the first key frame, to outputFile; then notifySaved. */
    public void startRecording(final File outputFile) {
        handler.post(new Runnable() {
            @Override public void run() {
                saveVideo(outputFile);
            }
        });
    }

    /** Stops the encoder and its thread (a save already under way still finishes). */
    public void release() {
        thread.quitSafely();
        encoder.stop();
        encoder.release();
    }

    // Drops the oldest frames past the span, then up to the next key frame.
    private void add(Frame frame) {
        synchronized (frames) {
            frames.addLast(frame);
            // Example with spanUs 10,000,000: newest frame at 25,000,000 and head at 14,000,000
            // differ by 11,000,000, so the head goes; a head at 15,000,000 differs by exactly
            // 10,000,000 and stays. size > 1 always keeps the new frame.
            while (frames.size() > 1
                    && frame.presentationTimeUs - frames.peekFirst().presentationTimeUs > spanUs) {
                frames.removeFirst();
            }
            // Non-key frames at the head are then dropped so a clip can start decoding at once; a
            // lone newest frame stays even when it is not a key frame, which is why saveVideo
            // searches for a key frame again.
            while (frames.size() > 1 && !frames.peekFirst().isKeyFrame()) {
                frames.removeFirst();
            }
        }
    }

    // Runs on the encoder's thread.
    private void saveVideo(File outputFile) {
        List<Frame> clip;
        MediaFormat format;
        synchronized (frames) {
            // Copied under the lock so the muxing below runs without holding it while drain adds
            // frames.
            clip = new ArrayList<>(frames);
            format = outputFormat;
        }
        int first = 0;
        // Ends with first == clip.size() when the copy holds no key frame at all.
        while (first < clip.size() && !clip.get(first).isKeyFrame()) {
            first++;
        }
        int totalFrames = 0;
        if (format == null || first == clip.size()) {
            Log.w(TAG, "nothing to save to " + outputFile);
        } else {
            MediaMuxer muxer = null;
            try {
                // Throws IOException when the file cannot be opened; that and the other
                // IOException cases go to the catch below, and finally releases the muxer either
                // way.
                muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                int track = muxer.addTrack(format);
                muxer.start();
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                for (int i = first; i < clip.size(); i++) {
                    Frame frame = clip.get(i);
                    // Offset is 0 because data is the frame's own array; the flags are carried
                    // over so key frames stay marked in the MP4.
                    info.set(0, frame.data.length, frame.presentationTimeUs, frame.flags);
                    muxer.writeSampleData(track, ByteBuffer.wrap(frame.data), info);
                    totalFrames++;
                }
                muxer.stop();
                Log.d(TAG, "saved " + totalFrames + " frames to " + outputFile);
            } catch (IOException e) {
                Log.e(TAG, "unable to write " + outputFile, e);
            } finally {
                if (muxer != null) {
                    muxer.release();
                }
            }
        }
        // Reached on every path, with 0 when nothing was saved, or with the count written before
        // an IOException.
        callback.notifySaved(totalFrames);
    }
}
