/*
 * Builds a new MP4 from the video track of one file and the audio track of another. A nested class
 * also pulls downscaled frames out of a video as bitmaps. An AudioCompounder instance probes the
 * audio in its constructor; mux() then either copies the audio samples unchanged (AAC input with a
 * usable bitrate) or decodes them and re-encodes them to AAC LC, in both cases writing the video
 * track first and cutting the audio at the video's duration. drainDecoder and feedEncoder act as
 * one pipeline that shares the codec flags, timestamp trackers and pendingBuffers, and releaseAll
 * closes the resources in mux's finally block. startTest runs processDirectory on a new thread
 * over a folder of .m4a/.aac files, guarded by the static running flag, while VideoFrameExtractor
 * keeps its interval, stop request and last rendered time in static fields.
 */
package com.pririto.custom.record;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.pririto.custom.define.AppLogger;
import com.pririto.custom.util.AppUtils;

import com.pririto.custom.activity.BApp;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Each instance holds one video, audio and output path triple with its own extractors, codecs and
 * muxer. The constructor probes the audio, mux() does the work, and releaseAll() at the end nulls
 * the extractors and codecs, so processDirectory builds a fresh instance for each file.
 */
public class AudioCompounder {
    /**
     * Log tag for the messages in this file, including the nested classes, which reach it directly
     * or through getTag.
     */
    private static final String TAG = "g";

    private static final boolean DEBUG = false;

    static String getTag() {
        return TAG;
    }

    /**
     * Starts one background batch run. The first call sets running, and later calls return at once
     * until processDirectory clears the flag at the end of its run. The CompounderCallback handed
     * to each mux does nothing, so results reach the caller only through callback.onComplete, once
     * per handled music file. isTest selects the single-file mode of processDirectory.
     */
    public static void startTest(final Context context, final boolean isTest, CompleteCallback callback) {
        if (running) {
            return;
        }
        running = true;

        CompounderCallback listener = new CompounderCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onEnd() {

            }

            @Override
            public void onProgress(long current, long total) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFailed() {

            }

            @Override
            public boolean isCancelled() {
                return false;
            }
        };

        final CompleteCallback completeCallback = callback;

        final File storageDir = BApp.getFilesDirOrCache(BApp.getInstance());

        // Used as a directory: in test mode it must contain 1.m4a, otherwise each .m4a or .aac
        // file inside it is processed.
        final File testMusic = new File(storageDir,"KDCY/music.test");

        final String video = new File(storageDir,"KDCY/video/1.mp4").getAbsolutePath();

        // An output name prefix rather than a folder; processDirectory appends the music file name
        // and .mp4, so 1.m4a becomes KDCY/video/a.1.m4a.mp4 under storageDir.
        final String out = new File(storageDir,"KDCY/video/a.").getAbsolutePath();

        try {
            final CompounderCallback cb = listener;
            // The whole batch, including every mux, runs on this new thread, so startTest returns
            // immediately.
            new Thread() {
                @Override
                public void run() {
                    processDirectory(isTest, testMusic, out, video, cb, context, completeCallback);
                }
            }.start();

        } catch (Throwable e) {
            e.printStackTrace();
            // Only reached if creating or starting the thread throws; clearing the flag here keeps
            // that failure from blocking every later startTest call.
            running = false;
        }
    }

    /**
     * Shared by all instances and threads; volatile so the worker's final reset is seen by the
     * thread that calls startTest.
     */
    private static volatile boolean running = false;

    /**
     * Source audio properties read by the constructor. audioMime may be rewritten to AAC there,
     * and isPassthrough chooses copy or re-encode from audioMime and audioBitrate.
     */
    private String audioMime;

    /**
     * Stays 0 when the source format has no sample rate; initEncodeAudio and initMuxer then fall
     * back to sampleRate (44100).
     */
    private int sampleRateHz;

    /**
     * Length of one pass over the source audio; copyTrack shifts each repeated pass by this value,
     * and initDecodeAudio and initMuxer reload it from the format.
     */
    private long audioDurationUs;

    private MediaFormat audioFormat;

    /**
     * 0 when missing from the format; the encoder and the generated csd-0 then assume 2 channels.
     */
    private int channelCount;


    /**
     * 0 when the format carries no bitrate, which isPassthrough treats as good enough to copy.
     */
    private int audioBitrate;

    /**
     * Target mime for re-encoding, and the only mime that isPassthrough copies unchanged.
     */
    private final String aacMime = "audio/mp4a-latm";
    // 直接复制的比特率阈值，小于该值则重编码
    private final int minBitrate = 30000;
    /**
     * Waits 5 ms for codec output buffers; input buffers are waited for without a limit.
     */
    private long dequeueTimeoutUs = 5000;
    /**
     * Each last/count pair tracks the previous timestamp at one stage (extractor sample, decoder
     * output, encoder output) and counts how often it went backwards; reencodeAudio resets them
     * and logs non-zero counts at the end.
     */
    private long lastSampleTimeUs = 0;
    private int sampleTimeErrorCount = 0;
    private long lastDecodeTimeUs = 0;
    private int decodeTimeErrorCount = 0;
    private long lastEncodeTimeUs = 0;
    private int encodeTimeErrorCount = 0;
    /**
     * Set when an init step fails; mux calls onFailed after releaseAll when it is true.
     */
    private boolean failed = false;
    /**
     * End-of-stream flags that turn true in order: decoder output ended, then encoder input ended
     * (EOS queued), then encoder output ended, which stops the draining loop in reencodeAudio.
     */
    private boolean decoderOutputEnded = false;
    private boolean encoderInputEnded = false;
    private boolean encoderOutputEnded = false;


    /**
     * Created with the instance. TrackFinder sets their data source and selects one track, and
     * releaseAll releases and nulls them.
     */
    private MediaExtractor videoExtractor = new MediaExtractor();

    private MediaExtractor audioExtractor = new MediaExtractor();
    /**
     * Created in initMuxer and stopped in releaseAll; stopping it finishes the output file.
     */
    private MediaMuxer muxer = null;
    private String videoPath;
    private String audioPath;
    private String outputPath;
    private MediaCodec audioDecoder;
    private MediaCodec audioEncoder;
    /**
     * KEY_MAX_INPUT_SIZE given to the AAC encoder.
     */
    private int maxInputSize = 10240;
    /**
     * Capacity of the reusable buffer that copyTrack reads each sample into (512 KiB).
     */
    private int bufferSize = 1024 * 512;
    /**
     * -1 until initMuxer adds the track; copyTrack returns false for a negative index.
     */
    private int audioTrackIndex = -1;
    private int videoTrackIndex = -1;
    private MediaFormat videoFormat;
    /**
     * Set from the video format in initMuxer; it is the cut-off for audio and half of the progress
     * total.
     */
    private long videoDurationUs = 0;

    private CompounderCallback listener;

    /**
     * 强制使用传统的ByteBuffers进行AV Codec操作
     */
    private boolean forceLegacyBuffers;

    /**
     * 是否不使用比特率进行判断
     */
    private boolean ignoreBitrate;

    /**
     * Encoder bitrate in bits per second for re-encoded audio.
     */
    private int bitrate = 65536;

    /**
     * Fallback encoder sample rate when the source reports none.
     */
    private int sampleRate = 44100;


    /**
     * where sort before muxer is necessary
     */

    private boolean sortBeforeWrite = false;

    /**
     * Copies of encoder output collected when sortBeforeWrite is set, then written in timestamp
     * order after encoding finishes; pre-sized for 2048 entries.
     */
    private ArrayList<DecodedBuffer> pendingBuffers = new ArrayList<DecodedBuffer>(2048);
    /**
     * True only when a decoder could be configured for the source audio, possibly after the AAC
     * mime rewrite; create and processDirectory refuse instances where it is false.
     */
    private boolean isSupportedFlag;

    /**
     * Progress and outcome hooks for mux: onStart first, then onProgress as samples move,
     * onSuccess when the muxing steps ran, onFailed when an init step failed, and onEnd last after
     * resources are released.
     */
    public interface CompounderCallback{
        public void onStart();
        public void onFailed();
        public boolean isCancelled();
        public void onSuccess();
        public void onEnd();
        public void onProgress(long progress, long max);
    }

    /**
     * Called by processDirectory with the music file name after each file is handled.
     */
    public interface CompleteCallback{
        public void onComplete(String name);
    }

    /**
     * Only probes the audio: it selects the audio track on audioExtractor, copies its properties
     * into fields and test-configures a decoder to set isSupportedFlag. Any failure is logged and
     * leaves the flag false instead of throwing, so callers must check isSupported.
     */
    private AudioCompounder(String videoPath, String audioPath, String outputPath){
        this.videoPath = videoPath;
        this.audioPath = audioPath;
        this.outputPath = outputPath;

        try {
            audioFormat = getAudioFormat();
            if (audioFormat == null) return;
            audioMime = audioFormat.getString(MediaFormat.KEY_MIME);
            // An empty mime leaves the instance unsupported.
            if (TextUtils.isEmpty(audioMime)) return;
            try{
                sampleRateHz = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            }catch (Exception e){
                AppLogger.logThrowable(TAG, e);
            }
            // Not wrapped like the optional keys, so a format without a duration throws to the
            // outer catch and leaves the instance unsupported.
            audioDurationUs = audioFormat.getLong(MediaFormat.KEY_DURATION);
            try{
                channelCount = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            } catch(Exception e){
                AppLogger.logThrowable(TAG, e);
            }
            try{
                audioBitrate = audioFormat.getInteger(MediaFormat.KEY_BIT_RATE);
            }catch (Exception e){
                AppLogger.logThrowable(TAG, e);
            }

            AppLogger.logWarn(TAG, "原始音频信息 mime:" + audioMime + ", sampleRate:" + sampleRateHz + ", duration:" + audioDurationUs + ", bitRate:" + audioBitrate);

            // Configuring a throwaway decoder is the support test; it is released right away, so
            // only initDecodeAudio keeps a live codec.
            try {
                MediaCodec decoder = MediaCodec.createDecoderByType(audioMime);
                try {
                    decoder.configure(audioFormat, null, null, 0);
                } finally {
                    decoder.release();
                }
                isSupportedFlag = true;
            }catch (Exception e) {
                // A source reported as audio/ffmpeg gets one retry with its mime rewritten to AAC
                // in both audioMime and audioFormat. Because audioMime becomes AAC, isPassthrough
                // may then copy it unchanged. Any other mime, or a failed retry, ends in the outer
                // catch.
                if ("audio/ffmpeg".equals(audioMime)) {
                    AppLogger.logErrorWithTrace(TAG, "Compounder1 不支持此音频格式!", e);
                    audioMime = aacMime;
                    AppLogger.logWarn(TAG, "AudioMime -> " + audioMime);
                    audioFormat.setString(MediaFormat.KEY_MIME, audioMime);
                    MediaCodec decoder = MediaCodec.createDecoderByType(audioMime);
                    try {
                        decoder.configure(audioFormat, null, null, 0);
                    } finally {
                        decoder.release();
                    }
                    AppLogger.logWarn(TAG, "格式矫正");
                    isSupportedFlag = true;
                } else {
                    throw e;
                }
            }
        } catch (Exception e) {
            AppLogger.logErrorWithTrace(TAG, "Compounder 不支持此音频格式!", e);
        }
    }

    /**
     * Factory that returns null instead of an unusable instance. The video file must pass
     * isValidFile and the audio must pass the constructor's probe. The audio path is not
     * size-checked here; TrackFinder only requires it to exist.
     */
    public static AudioCompounder create(String videoPath, String audioPath, String outputPath)
    {
        if (!isValidFile(videoPath)) return null;

        AudioCompounder compounder = new AudioCompounder(videoPath, audioPath, outputPath);
        if (!compounder.isSupported()) {
            AppLogger.logWarn(TAG, "not Support Audio");
            return null;
        }

        return compounder;
    }

    private static boolean isValidFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // Missing paths, directories and files of 1024 bytes or less are rejected.
        return (file.exists() && file.isFile() && file.length() > 1024);
    }

    /**
     * Re-encode path: pulls samples from audioExtractor into the decoder, and each drainDecoder
     * call forwards decoded PCM to feedEncoder, which writes AAC to the muxer. Unlike copyTrack,
     * this plays the source once without looping and stops feeding at the first sample past
     * videoDurationUs. Requires initDecodeAudio, initEncodeAudio and initMuxer to have succeeded.
     */
    private void reencodeAudio() {
        AppLogger.logWarn(TAG, "开始重编码音频");

        lastSampleTimeUs = 0;
        sampleTimeErrorCount = 0;
        lastDecodeTimeUs = 0;
        decodeTimeErrorCount = 0;
        lastEncodeTimeUs = 0;
        encodeTimeErrorCount = 0;

        boolean inputEnded = false;
        // Runs until the extractor is exhausted or a sample passes the video duration. A negative
        // input index also ends it with inputEnded still false, which skips the tail drain below.
        for (;;) {
            //Get the encoded data, and transmit the input queue to the decoder.
            int decoderInputBufferId = audioDecoder.dequeueInputBuffer(-1);
            if (decoderInputBufferId < 0) break;

            ByteBuffer inputBuffer;

            // Older platforms and forceLegacyBuffers use the indexed buffer array, while newer
            // ones fetch a single buffer by index; the same choice is made for each codec buffer
            // in this class.
            if (forceLegacyBuffers || !AppUtils.isLollipopOrLater()) {
                //noinspection deprecation
                inputBuffer = audioDecoder.getInputBuffers()[decoderInputBufferId];
            } else {
                inputBuffer = audioDecoder.getInputBuffer(decoderInputBufferId);
            }

            // A null buffer skips this index and asks for another.
            if (inputBuffer == null) continue;

            inputBuffer.clear();
            // The timestamp is read before readSampleData, and the extractor advances only after
            // queueing, so both refer to the same sample.
            long sampleTime = audioExtractor.getSampleTime();
            int sampleSize = audioExtractor.readSampleData(inputBuffer, 0);

            // A negative size means no samples are left; an empty buffer flagged EOS tells the
            // decoder to flush.
            if (sampleSize < 0) {
                audioDecoder.queueInputBuffer(decoderInputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputEnded = true;
                break;
            }
            // Out-of-order timestamps are counted for the log, but the sample is still decoded.
            if (sampleTime < lastSampleTimeUs) {
                sampleTimeErrorCount++;
            }

            lastSampleTimeUs = sampleTime;

            // Trims the audio at the video's end: with a 20 s video, a sample at 20.02 s is not
            // decoded and EOS is sent instead.
            if (sampleTime > videoDurationUs) {
                audioDecoder.queueInputBuffer(decoderInputBufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                inputEnded = true;
                break;
            }

            // Queue, advance, then drain once per sample, so decoded output moves on to the
            // encoder while input is still being fed.
            audioDecoder.queueInputBuffer(decoderInputBufferId, 0, sampleSize, sampleTime, 0);

            // Advance the audio to the next sample
            audioExtractor.advance();
            //Take out the decoder output, put in the encoder input queue
            drainDecoder();
        }

        // After the end of input, keep draining until the end of stream has passed both codecs.
        while (inputEnded && !encoderOutputEnded) {
            // Each pass drains whatever the decoder has ready. Once the decoder's EOS has been
            // seen, feedEncoder is called with no data only to drain encoder output until the
            // encoder reports EOS.
            drainDecoder();
            if (decoderOutputEnded) feedEncoder(new byte[0], lastDecodeTimeUs);
        }

        // Sort mode: encoder output was cached rather than written, so here it is ordered by
        // presentation time and written in one batch.
        if (sortBeforeWrite && !pendingBuffers.isEmpty()) {
            Collections.sort(pendingBuffers, new Comparator<DecodedBuffer>() {
                public int compare(DecodedBuffer lhs, DecodedBuffer rhs) {
                    return compareBuffers(lhs, rhs);
                }
            });

            for (DecodedBuffer encoderBuffer : pendingBuffers) {
                // lastEncodeTimeUs does not advance in sort mode and was reset to 0 above, so this
                // only skips buffers with negative timestamps.
                if (encoderBuffer.getPresentationTimeUs() < lastEncodeTimeUs) {
                    //Keep the first encoded time correct when sorting encoded time
                    encodeTimeErrorCount++;
                    continue;
                }

                // Restricts the cached buffer to the sample's bytes before writing, since the
                // muxer reads from position up to limit.
                encoderBuffer.buffer.position(encoderBuffer.bufferInfo.offset);
                encoderBuffer.buffer.limit(encoderBuffer.bufferInfo.offset + encoderBuffer.bufferInfo.size);
                encoderBuffer.buffer.position(encoderBuffer.bufferInfo.offset);

                muxer.writeSampleData(audioTrackIndex, encoderBuffer.buffer, encoderBuffer.bufferInfo);
            }

            // Records the last timestamp of the sorted batch.
            lastEncodeTimeUs = pendingBuffers.get(pendingBuffers.size() -1).getPresentationTimeUs();
        }

        // The counts only go to the error log; none of them makes the mux fail.
        if (sampleTimeErrorCount > 0) {
            AppLogger.logError(TAG, "audio sample timestampUs error count:" + sampleTimeErrorCount);
        }

        if (decodeTimeErrorCount > 0) {
            AppLogger.logError(TAG, "audio decode timestampUs error count:" + decodeTimeErrorCount);
        }

        if (encodeTimeErrorCount > 0) {
            AppLogger.logError(TAG, "audio encode timestampUs error count:" + encodeTimeErrorCount);
        }
    }

    /**
     * Moves each output buffer the decoder has ready into feedEncoder, waiting up to
     * dequeueTimeoutUs for the first one and for each next one. Status codes such as format
     * changed or try again later are negative and end this call; the next call resumes dequeuing.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void drainDecoder() {
        MediaCodec.BufferInfo decoderOutputBufferInfo = new MediaCodec.BufferInfo();

        //Get the decoded data
        int decoderOutputBufferId = audioDecoder.dequeueOutputBuffer(decoderOutputBufferInfo, dequeueTimeoutUs);
        logDecoderResult(decoderOutputBufferId);

        // Only real buffer indices enter the loop. Each branch releases the current buffer before
        // dequeuing the next, so output buffers go back to the decoder.
        while (decoderOutputBufferId >= 0) {
            //Ignore codec configuration data
            if ((decoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                Log.d(TAG, "audio decoder Ignoring " + "BUFFER_FLAG_CODEC_CONFIG");
                // Codec config data is not audio; zeroing its size makes the next check drop it.
                decoderOutputBufferInfo.size = 0;
            }

            boolean isEos = (decoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (isEos) Log.i(TAG, "audio decoder BUFFER_FLAG_END_OF_STREAM");

            // Empty non-EOS buffers are released and skipped. An empty EOS buffer still goes to
            // feedEncoder, so the end of stream reaches the encoder.
            if (decoderOutputBufferInfo.size == 0 && !isEos) {
                Log.d(TAG, "audio decoder info.size == 0, drop it.");
                //Pay attention to the release
                audioDecoder.releaseOutputBuffer(decoderOutputBufferId, false);
                //Take out the next cache
                decoderOutputBufferId = audioDecoder.dequeueOutputBuffer(decoderOutputBufferInfo, dequeueTimeoutUs);
                logDecoderResult(decoderOutputBufferId);
            } else {
                ByteBuffer decoderOutputBuffer;

                if (forceLegacyBuffers || !AppUtils.isLollipopOrLater()) {
                    //noinspection deprecation
                    decoderOutputBuffer = audioDecoder.getOutputBuffers()[decoderOutputBufferId];
                } else {
                    decoderOutputBuffer = audioDecoder.getOutputBuffer(decoderOutputBufferId);
                }

                //Find the data, copy out
                decoderOutputBuffer.position(decoderOutputBufferInfo.offset);
                // Limits the view to the valid bytes so that get copies exactly size bytes.
                decoderOutputBuffer.limit(decoderOutputBufferInfo.offset + decoderOutputBufferInfo.size);


                // The PCM is copied into a fresh array because the codec buffer is returned to the
                // decoder right after feedEncoder.
                byte[] data = new byte[decoderOutputBufferInfo.size];
                decoderOutputBuffer.get(data);

                // Resets position and limit before the buffer goes back to the codec.
                decoderOutputBuffer.clear();

                // Backwards decoder timestamps are counted but still passed on.
                if (decoderOutputBufferInfo.presentationTimeUs < lastDecodeTimeUs) {
                    decodeTimeErrorCount++;
                }

                lastDecodeTimeUs = decoderOutputBufferInfo.presentationTimeUs;

                // Set before feedEncoder so that call queues this data with the EOS flag.
                if (isEos) decoderOutputEnded = true;
                feedEncoder(data, decoderOutputBufferInfo.presentationTimeUs);

                audioDecoder.releaseOutputBuffer(decoderOutputBufferId,false);

                //Get the next output data block
                decoderOutputBufferId = audioDecoder.dequeueOutputBuffer(decoderOutputBufferInfo, dequeueTimeoutUs);
                logDecoderResult(decoderOutputBufferId);
            }
        }
    }

    /**
     * Queues one block of PCM, which may be empty, into the encoder. It then drains all ready
     * encoder output into the muxer or pendingBuffers and reports progress. Once the EOS block has
     * been queued, no further input is taken, so later calls only drain.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private synchronized void feedEncoder(byte[] data, long timestamp) {
        //Hand the decoded data to the encoder, waiting indefinitely for an input buffer
        int encoderInputBufferId = encoderInputEnded ? -1 : audioEncoder.dequeueInputBuffer(-1);
        // -1 here means input has already ended, so only the output drain below runs.
        if (encoderInputBufferId >= 0) {

            ByteBuffer encoderInputBuffer;

            if (forceLegacyBuffers || !AppUtils.isLollipopOrLater()) {
                //noinspection deprecation
                encoderInputBuffer = audioEncoder.getInputBuffers()[encoderInputBufferId];
            } else {
                encoderInputBuffer = audioEncoder.getInputBuffer(encoderInputBufferId);
            }

            // A null buffer returns without draining output or reporting progress.
            if (encoderInputBuffer == null) return;

            encoderInputBuffer.clear();
            // data must fit within the buffer's capacity; ByteBuffer.limit throws
            // IllegalArgumentException for a larger value.
            encoderInputBuffer.limit(data.length);
            encoderInputBuffer.put(data);
            // When decoderOutputEnded is set, the EOS flag rides on this last decoded block, so no
            // separate empty EOS buffer is needed.
            audioEncoder.queueInputBuffer(encoderInputBufferId, 0, data.length, timestamp, decoderOutputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            // Once EOS is queued, encoderInputEnded stops any further dequeue of encoder input.
            encoderInputEnded = decoderOutputEnded;
        }

        MediaCodec.BufferInfo encoderOutputBufferInfo = new MediaCodec.BufferInfo();
        int encoderOutputBufferIndex = audioEncoder.dequeueOutputBuffer(encoderOutputBufferInfo, dequeueTimeoutUs);
        logEncoderResult(encoderOutputBufferIndex);

        // Loops over ready output buffers; a negative status ends the drain for this call.
        while (encoderOutputBufferIndex >= 0) {
            if ((encoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                Log.d(TAG, "audio decoder Ignoring " + "BUFFER_FLAG_CODEC_CONFIG");
                // Config data is dropped here by size; the muxer's audio format gets its csd-0 in
                // initMuxer instead.
                encoderOutputBufferInfo.size = 0;
            }

            boolean isEos = (encoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            if (isEos) Log.i(TAG, "audio decoder BUFFER_FLAG_END_OF_STREAM");
            // Encoder EOS ends the tail loop in reencodeAudio; the buffer itself is still handled
            // below.
            if (isEos) encoderOutputEnded = true;

            // Empty buffers, including an empty EOS buffer, are released without writing.
            if (encoderOutputBufferInfo.size == 0) {
                audioEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                //Get the next encoded cache
                encoderOutputBufferIndex = audioEncoder.dequeueOutputBuffer(encoderOutputBufferInfo, dequeueTimeoutUs);
                logEncoderResult(encoderOutputBufferIndex);
                continue;
            }

            if (!sortBeforeWrite) {
                // Direct mode drops any output older than the last written one, which keeps the
                // written audio timestamps non-decreasing. For example, after writing 1,000,000
                // µs, a buffer at 976,780 µs is released unwritten and counted.
                if (encoderOutputBufferInfo.presentationTimeUs < lastEncodeTimeUs) {
                    encodeTimeErrorCount++;

                    audioEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);
                    //Get the next encoded cache
                    encoderOutputBufferIndex = audioEncoder.dequeueOutputBuffer(encoderOutputBufferInfo, dequeueTimeoutUs);
                    logEncoderResult(encoderOutputBufferIndex);
                    continue;
                }

                lastEncodeTimeUs = encoderOutputBufferInfo.presentationTimeUs;
            }

            ByteBuffer encoderOutputBuffer;

            if (forceLegacyBuffers || !AppUtils.isLollipopOrLater()) {
                //noinspection deprecation
                encoderOutputBuffer = audioEncoder.getOutputBuffers()[encoderOutputBufferIndex];
            } else {
                encoderOutputBuffer = audioEncoder.getOutputBuffer(encoderOutputBufferIndex);
            }

            // Sort mode copies the bytes into a DecodedBuffer, because the codec buffer is reused
            // once it is released below.
            if (sortBeforeWrite) {
                //cache all of {@link DecodedBuffer}, write all of them after encode finished
                pendingBuffers.add(new DecodedBuffer(encoderOutputBufferInfo, encoderOutputBuffer));
            } else {
                //write directly to muxer
                encoderOutputBuffer.position(encoderOutputBufferInfo.offset);
                // Exposes only the bytes from offset to offset + size to writeSampleData.
                encoderOutputBuffer.limit(encoderOutputBufferInfo.offset + encoderOutputBufferInfo.size);
                encoderOutputBuffer.position(encoderOutputBufferInfo.offset);
                muxer.writeSampleData(audioTrackIndex, encoderOutputBuffer, encoderOutputBufferInfo);
            }

            // Clears the buffer before release, so the codec gets it back with full limits.
            encoderOutputBuffer.clear();

            audioEncoder.releaseOutputBuffer(encoderOutputBufferIndex, false);

            //Get the next encoded cache
            encoderOutputBufferIndex = audioEncoder.dequeueOutputBuffer(encoderOutputBufferInfo, dequeueTimeoutUs);
            logEncoderResult(encoderOutputBufferIndex);

        }

        if (listener != null) {
            // Audio progress fills the second half of a scale of twice the video length, and the
            // video copy fills the first half: with a 20 s video, audio at 5 s reports 25 s of 40
            // s.
            listener.onProgress(videoDurationUs + timestamp, videoDurationUs * 2);
        }
    }

    /**
     * Opens a file on a given extractor and selects the first track whose mime starts with a
     * prefix such as video or audio.
     */
    public static class TrackFinder {
        static String VIDEO_PREFIX = "video";
        static String AUDIO_PREFIX = "audio";

        /**
         * Returns the selected track's format, or null in any of these cases: the extractor or
         * path is missing, the file does not exist, setDataSource or a format read throws, or no
         * track matches. On success the extractor stays open with that track selected, ready for
         * readSampleData.
         */
        public static MediaFormat findTrackFormat(MediaExtractor extractor, String keyword, String path) {
            if (extractor == null || TextUtils.isEmpty(path) || !new File(path).exists()) {
                return null;
            } else{
                try {
                    extractor.setDataSource(path);
                    for ( int i = 0; i < extractor.getTrackCount(); i++) {
                        final MediaFormat format = extractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        AppLogger.logDebug(AudioCompounder.getTag(),"mine:"+mime);
                        // Prefix match, so audio/mp4a-latm matches audio; only the first match is
                        // selected.
                        if ( mime != null && mime.startsWith(keyword)){
                            extractor.selectTrack(i);
                            return format;
                        }
                    }
                } catch (Exception e) {
                    AppLogger.logErrorWithTrace(AudioCompounder.getTag(),"getMediaFormat", e);
                }

            }

            return null;
        }
    }

    /**
     * Opens audioPath on audioExtractor; called by the constructor, and by later steps only if
     * audioFormat is still null.
     */
    private MediaFormat getAudioFormat(){
        return TrackFinder.findTrackFormat(audioExtractor, TrackFinder.AUDIO_PREFIX, audioPath);
    }


    /**
     * Copies samples from an already selected extractor track straight into the muxer without
     * decoding. Video is copied once. Audio is copied from the start, and when one pass plus 10%
     * is not longer than the video, the extractor is rewound and played again with timestamps
     * shifted by audioDurationUs, up to 64 passes. Any pass stops at the first sample past
     * videoDurationUs. Returns false only for a null muxer or extractor or a negative track index.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean copyTrack(MediaMuxer muxer, int trackIndex, MediaExtractor inputExtractor, boolean isAudio) {
        AppLogger.logWarn(TAG, "导入" + ((isAudio) ? "音频" : "视频"));
        if (muxer == null || trackIndex < 0 || inputExtractor == null) {
            return false;
        }

        // One buffer is reused for each sample; writeSampleData consumes it before the next read.
        ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int sampleSize;

        boolean finish = false;

        // loop counts passes over the source, and timestamp holds the last presentation time for
        // detecting backwards steps.
        int loop = 0;
        int timestampErrorCount = 0;
        long timestamp = 0;
        do {
            buffer.clear();
            // A size of 0 or less ends the pass; for audio, the rewind check runs at that point.
            while ((sampleSize = inputExtractor.readSampleData(buffer, 0)) > 0) {
                info.offset = 0;
                info.size = sampleSize;
                info.flags = inputExtractor.getSampleFlags();
                long timestampTmp = inputExtractor.getSampleTime();
                // Each loop of the audio is shifted by the audio duration
                long presentationTimeUs = loop * audioDurationUs + timestampTmp;
                // With a 10 s audio file, a sample at 2 s in the third pass (loop 2) gets 22 s. A
                // time lower than the previous one is only counted.
                if (presentationTimeUs < timestamp) {
                    timestampErrorCount++;
                }
                if (listener != null) {
                    // Video reports its own time and audio adds the video duration, both against
                    // twice the video duration, so each track fills half of the progress bar.
                    listener.onProgress((isAudio)?(videoDurationUs + presentationTimeUs) : presentationTimeUs, videoDurationUs * 2);
                }

                info.presentationTimeUs = presentationTimeUs;

                // The first sample past the video's end is neither written nor advanced past, and
                // it ends the whole copy.
                if (videoDurationUs < presentationTimeUs) {
                    timestamp = presentationTimeUs;
                    finish = true;
                    break;
                }

                // Advancing before writing is fine because buffer and info already hold this
                // sample.
                inputExtractor.advance();
                muxer.writeSampleData(trackIndex, buffer, info);
                buffer.clear();
                timestamp = presentationTimeUs;
            }
            loop++;
            if (isAudio) {
                // With a 10 s video, 9.5 s of audio gives 10.45 s > 10 s and stops after one pass,
                // while 9 s gives 9.9 s, so the audio rewinds and loops. A duration of 0 never
                // finishes here and relies on the 64-pass cap or on the video-duration cut-off.
                if (audioDurationUs > 0 && audioDurationUs * 1.1 > videoDurationUs) {
                    finish = true;
                }
            } else {
                finish = true;
            }

            if (!finish) {
                // Rewinds to the nearest sync sample at the start for the next pass.
                inputExtractor.seekTo(0,MediaExtractor.SEEK_TO_CLOSEST_SYNC);
            }
        } while (!finish && loop < 64);

        if (timestampErrorCount > 0) {
            AppLogger.logError(TAG, "" + ((isAudio)?"audio":"video") + " timestampUs error count:" + timestampErrorCount );
        }

        // Returns true even when no sample was copied.
        return true;
    }


    /**
     * Creates, configures and starts the live audio decoder from audioFormat, re-reading the
     * format if it is null, and reloads audioDurationUs. It uses the same audio/ffmpeg to AAC
     * retry as the constructor; any other failure returns false, and mux then marks the run
     * failed.
     */
    private boolean initDecodeAudio() {
        AppLogger.logWarn(TAG, "initDecodeAudio");
        try {
            if (audioFormat == null) {
                audioFormat = getAudioFormat();
            }

            if (audioFormat == null) {
                return false;
            }

            final String mime =  audioFormat.getString(MediaFormat.KEY_MIME);
            AppLogger.logWarn(TAG, "设置decoder的音频格式是：" + mime);
            try {
                audioDecoder= MediaCodec.createDecoderByType(mime);
                audioDecoder.configure(audioFormat, null, null, 0);
                audioDecoder.start();
                // Duration is read after start; if it is missing, the exception goes to the catch
                // below and, for a non-ffmpeg mime, makes the method return false.
                audioDurationUs = audioFormat.getLong(MediaFormat.KEY_DURATION);
            } catch (Exception e){
                if ("audio/ffmpeg".equals(mime)) {
                    AppLogger.logErrorWithTrace(TAG, "initDecodeAudio1", e);
                    final String aac = "audio/mp4a-latm";
                    AppLogger.logWarn(TAG, "Decoder AudioMime -> " + aac);
                    audioFormat.setString(MediaFormat.KEY_MIME, aac);
                    audioDecoder= MediaCodec.createDecoderByType(aac);
                    audioDecoder.configure(audioFormat, null, null, 0);
                    audioDecoder.start();
                    audioDurationUs = audioFormat.getLong(MediaFormat.KEY_DURATION);
                    AppLogger.logWarn(TAG, "格式矫正");
                } else {
                    throw e;
                }
            }
        } catch (Exception e) {
            AppLogger.logErrorWithTrace(TAG, "initDecodeAudio", e);
            return false;
        }
        return true;
    }

    /**
     * Starts an AAC LC encoder with the source sample rate and channel count, or 44100 Hz and 2
     * channels when those are unknown, at bitrate and with maxInputSize as its input limit.
     * Returns false on any codec error.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean initEncodeAudio() {
        AppLogger.logWarn(TAG, "initEncodeAudio");
        try {
            //设置音频编码信息，码率，声道，采样率
            audioEncoder = MediaCodec.createEncoderByType(aacMime);// 创建AAC类型的MediaCodec
            // These locals shadow the fields: for example, a source with sampleRateHz 0 and
            // channelCount 1 gives 44100 Hz mono.
            int sampleRate = (sampleRateHz <= 0? this.sampleRate : sampleRateHz);
            int channelCount = (this.channelCount <= 0?2: this.channelCount);
            MediaFormat outputMediaFormat = MediaFormat.createAudioFormat(aacMime, sampleRate, channelCount);// 设置相关参数
            outputMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);// 设置AAC配置文件
            outputMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);// 设置码率
            outputMediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);
            // CONFIGURE_FLAG_ENCODE makes this codec an encoder for the given output format.
            audioEncoder.configure(outputMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();
          } catch (Exception e) {
            AppLogger.logErrorWithTrace(TAG, "initEncodeAudio", e);
            return false;
        }
        return true;
    }

    /**
     * Opens the video file, creates the MP4 muxer at outputPath, and adds the video track and then
     * the audio track; every addTrack must happen before muxer.start. In re-encode mode the audio
     * track format comes from the encoder, so initDecodeAudio and initEncodeAudio must run first.
     * On failure the muxer is released and nulled, so releaseAll does not stop it.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private boolean initMuxer() {
        try {
            videoFormat = TrackFinder.findTrackFormat(videoExtractor, TrackFinder.VIDEO_PREFIX, videoPath);
            if (videoFormat == null) {
                return false;
            }

            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            videoTrackIndex = muxer.addTrack(videoFormat);
            // Sets the cut-off used for trimming and progress; it is needed before any copy
            // starts.
            videoDurationUs = videoFormat.getLong(MediaFormat.KEY_DURATION);
            AppLogger.logWarn(TAG, " video long is : " + videoDurationUs);

            if (!isPassthrough()) {
                if (audioDecoder == null) return false;
                if (audioEncoder == null) return false;
                // The encoder's format may lack codec-specific data before any output exists, so
                // csd-0 is generated when it is missing.
                MediaFormat outputAudioFormat = audioEncoder.getOutputFormat();
                if (!outputAudioFormat.containsKey("csd-0")) {
                    // Uses the same rate and channel fallbacks as initEncodeAudio; a rate missing
                    // from the table yields null, and the format is then added without csd-0.
                    ByteBuffer csd = makeAacConfig((sampleRateHz <= 0 ? this.sampleRate : sampleRateHz), (this.channelCount <= 0 ? 2 : this.channelCount));
                    if (csd != null) outputAudioFormat.setByteBuffer("csd-0", csd);
                }
                audioTrackIndex = muxer.addTrack(outputAudioFormat);
            } else {
                if (audioFormat == null) {
                    audioFormat = getAudioFormat();
                }

                if (audioFormat == null) {
                    AppLogger.logError(TAG, "audio not support!");
                    return false;
                }

                // These reads throw if the keys are missing, which aborts initMuxer through the
                // catch; their values are only logged.
                int sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                int channel = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                // Passthrough adds the source audio format unchanged, so copied samples keep their
                // original encoding.
                audioTrackIndex = muxer.addTrack(audioFormat);
                audioDurationUs = audioFormat.getLong(MediaFormat.KEY_DURATION);
                AppLogger.logWarn(TAG, "audio long is : " + audioDurationUs + ", sampleRate:" + sampleRate + ", channel:" + channel);
            }

            // No track can be added after start.
            muxer.start();
        } catch (Exception e) {
            AppLogger.logErrorWithTrace(TAG, "initMuxer", e);
            if (muxer != null) {
                muxer.release();
            }
            muxer = null;
            return false;
        }

        return true;
    }

    private boolean isSupported() {
        return isSupportedFlag;
    }

    /**
     * Builds the two-byte AAC AudioSpecificConfig used as csd-0: 5 bits for object type 2, 4 bits
     * for the frequency index, 4 bits for the channel count and 3 zero bits. Returns null when
     * sampleRate is not in the table.
     */
    private static ByteBuffer makeAacConfig(int sampleRate, int channelCount) {
        int[] rates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
        for (int i = 0; i < rates.length; i++) {
            // For 44100 Hz stereo, i is 4: the first byte is (2 << 3) | (4 >> 1) = 18 and the
            // second is ((4 & 1) << 7) | (2 << 3) = 16.
            if (rates[i] == sampleRate) {
                // AudioSpecificConfig: object type 2 (AAC LC), sampling frequency index, channel configuration.
                return ByteBuffer.wrap(new byte[]{(byte) ((2 << 3) | (i >> 1)), (byte) (((i & 1) << 7) | (channelCount << 3))});
            }
        }
        return null;
    }

    /**
     * Orders by presentation time, earliest first, by casting the difference to int.
     */
    private static int compareBuffers(DecodedBuffer lhs, DecodedBuffer rhs) {
        return (int)(lhs.getPresentationTimeUs() - rhs.getPresentationTimeUs());
    }

    /**
     * An owned copy of one encoder output sample, kept in pendingBuffers until the sorted write.
     */
    public static class DecodedBuffer {
        public ByteBuffer buffer;
        public MediaCodec.BufferInfo bufferInfo;
        public DecodedBuffer(MediaCodec.BufferInfo info, ByteBuffer decodedBuffer) {
            bufferInfo = new MediaCodec.BufferInfo();
            // Copies the fields because feedEncoder reuses one BufferInfo for every dequeue.
            bufferInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
            // Copies only the size bytes that start at offset into a new array, which leaves the
            // codec buffer's position and limit moved.
            byte[] src = new byte[bufferInfo.size];
            decodedBuffer.position(info.offset);
            decodedBuffer.limit(info.offset + info.size);
            decodedBuffer.get(src);
            buffer = ByteBuffer.wrap(src);
        }
        /**
         * Returns 0 if bufferInfo is null.
         */
        public long getPresentationTimeUs() {
            return bufferInfo == null?0:bufferInfo.presentationTimeUs;
        }
    }

    /**
     * Logging only; the caller's loop ends on any negative status, including format or buffer
     * changes.
     */
    private void logDecoderResult(int decoderStatus) {
        if (decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.i(TAG, "audio decoder INFO_OUTPUT_FORMAT_CHANGED");
        } else if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.i(TAG, "audio decoder INFO_OUTPUT_BUFFERS_CHANGED");
        } else if (decoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // nothing to log
        } else if (decoderStatus < 0) {
            Log.i(TAG, "audio decoder unexpected result " + decoderStatus);
        }
    }

    /**
     * Same as logDecoderResult, for the encoder's status codes.
     */
    private void logEncoderResult(int encoderStatus){
        if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.i(TAG, "audio encoder INFO_OUTPUT_FORMAT_CHANGED");
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.i(TAG, "audio encoder INFO_OUTPUT_BUFFERS_CHANGED");

        } else if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
            // nothing to log
        } else if (encoderStatus < 0) {
            Log.i(TAG, "audio encoder unexpected result " + encoderStatus);

        }
    }

    /**
     * Picks files by extension only; dir is ignored, and the check is case-sensitive, so .M4A is
     * skipped.
     */
    private static boolean isAudioFile(File dir, String name){
        return name.endsWith(".m4a") || name.endsWith(".aac");
    }

    /**
     * Runs on the startTest thread and clears running at the end of either mode. Test mode muxes
     * testMusic/1.m4a once; otherwise each .m4a/.aac file in testMusic is muxed against the same
     * video into out + name + .mp4. Each file gets a fresh AudioCompounder, since mux releases the
     * instance's extractors.
     */
    private static void processDirectory(final boolean isTest,final File testMusic, final String out, final String video, final CompounderCallback listener,final Context context, final CompleteCallback completeCallback) {
        if (isTest) {
            File musicFile = new File(testMusic, "1.m4a");
            AppLogger.logDebug(TAG, "testMusic:" + musicFile.getName());

                try {
                    String outFile = out + musicFile.getName() + ".mp4";
                    // The constructor is used directly, so the video path gets none of create's
                    // size checks.
                    AudioCompounder compounder = new AudioCompounder(video, musicFile.getAbsolutePath(),  outFile);
                    if (!compounder.isSupported())
                    {
                        AppLogger.logError(TAG, "不支持的音乐格式！！！");
                    } else {
                        // mux blocks until the file is written, and the file is scanned only after
                        // it returns.
                        compounder.mux(listener);
                        AppUtils.scanFile(context, outFile);
                    }
                } catch (Exception e) {
                    AppLogger.logErrorWithTrace(TAG, "Compounder", e);
                }

                // Called whether or not the mux succeeded.
                if (completeCallback != null) {
                    completeCallback.onComplete(musicFile.getName());
                }


            running = false;
            return;
        }

        // listFiles returns null when testMusic is not a readable directory; then no file is
        // processed and only running is cleared.
        File[] files = testMusic.listFiles(
                new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String s) {
                        return isAudioFile(file, s);
                    }
                });

        if (files != null) {
            for (File file : files) {

                AppLogger.logDebug(TAG, "testMusic:" + file.getName());

                String outFile = out + file.getName() + ".mp4";
                try {
                    AudioCompounder compounder = new AudioCompounder(video, file.getAbsolutePath(),  outFile);
                    if (!compounder.isSupported())
                    {
                        AppLogger.logError(TAG, "不支持的音乐格式！！！");
                        // Unsupported files skip the pause, the scan and onComplete.
                        continue;
                    }
                    compounder.mux(listener);
                } catch (Exception e) {
                    AppLogger.logErrorWithTrace(TAG, "Compounder", e);
                }
                try {
                    // A 200 ms pause between files; an interrupt is only printed.
                    Thread.currentThread().sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Runs even when mux threw, since the catch above does not skip it.
                AppUtils.scanFile(context, outFile);
                if (completeCallback != null) {
                    completeCallback.onComplete(file.getName());
                }
            }
        }
        running = false;
    }

    /**
     * Copies without re-encoding only for AAC input whose bitrate is unknown (0), at least
     * minBitrate, or ignored through ignoreBitrate. For example, AAC at 24000 bps is re-encoded,
     * AAC at 128000 bps or with no bitrate is copied, and any non-AAC mime is re-encoded.
     */
    private boolean isPassthrough() {
        if (aacMime.equals(audioMime)) {
            if (ignoreBitrate || audioBitrate == 0 || audioBitrate >= minBitrate) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stops and releases the encoder, decoder and muxer, then releases both extractors, each in
     * its own try so one failure does not skip the rest; each field is nulled after a successful
     * release.
     */
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void releaseAll() {
        try {
            if (audioEncoder != null) {
                audioEncoder.stop();
                audioEncoder.release();
                audioEncoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (audioDecoder != null) {
                audioDecoder.stop();
                audioDecoder.release();
                audioDecoder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Stopping the muxer writes the final MP4 structure; any exception is only printed.
        try {
            if (muxer != null) {
                muxer.stop();
                muxer.release();
                muxer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (videoExtractor != null) {
                videoExtractor.release();
                videoExtractor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (audioExtractor != null) {
                audioExtractor.release();
                audioExtractor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the whole job once: it calls onStart, takes the passthrough or re-encode path, releases
     * resources in finally, then calls onFailed when an init step failed, and onEnd last.
     * Exceptions thrown by the steps skip onFailed and onEnd and reach the caller after release;
     * processDirectory catches them.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void mux(CompounderCallback listener) {
        try {
            AppLogger.logWarn(TAG, "begin Mux");
            // Stored so that copyTrack and feedEncoder can report progress.
            this.listener = listener;
            long start = System.currentTimeMillis();
            if (this.listener != null) {
                this.listener.onStart();
            }

            // isPassthrough is checked before any codec exists; initMuxer repeats the check to
            // choose the audio track format.
            if (isPassthrough()) {
                if (!initMuxer()) {
                    failed = true;
                } else {
                    copyTrack(muxer, videoTrackIndex, videoExtractor, false);//复制视频轨
                    copyTrack(muxer, audioTrackIndex, audioExtractor, true);//复制音频轨
                    if (this.listener != null) {
                        this.listener.onSuccess();
                    }
                }
            } else {
                // Order matters: the muxer's audio track is built from the started encoder's
                // output format.
                if (!initDecodeAudio() || !initEncodeAudio() || !initMuxer()) {
                    failed = true;
                } else{
                    if (copyTrack(muxer, videoTrackIndex, videoExtractor, false))  //复制视频轨
                    {
                        // Audio samples are written only after the whole video track has been
                        // copied.
                        reencodeAudio();
                        if (this.listener != null) {
                            this.listener.onSuccess();
                        }
                    }
                }
            }

            AppLogger.logWarn(TAG, "finished~~~~~~~~~~~~~~~~~~~~" + (System.currentTimeMillis() - start));
        } finally {
            releaseAll();
        }

        // failed is reported after release, so the output file is already closed when onFailed
        // runs.
        if (failed) {
            if (listener != null) {
                listener.onFailed();
            }
        }

        if (listener != null) {
            listener.onEnd();
        }
    }

    /**
     * Static frame grabber that needs API 21. It has no per-call instance, so its tuning values
     * and stop flag are shared static fields.
     */
    @RequiresApi(21)
    public static class VideoFrameExtractor {

        public interface BitmapCallback {
            void onBitmap(Bitmap bitmap);
        }

        /**
         * 记录上一帧图片的显示时间
         */
        public static long lastPresentationUs;
        /**
         * 用于获取单张的帧图片，取帧时间间隔
         */
        public static long frameIntervalMs;
        /**
         * 用于停止取帧的标志
         */
        public static volatile boolean stopRequested;

        /**
         * Decodes the first video track into an ImageReader surface and hands each rendered frame
         * to listener as a bitmap, on the handler thread. It blocks the calling thread until
         * output EOS, stopRequested or an exception. With frameIntervalMs 0 every frame is decoded
         * and rendered; otherwise the extractor jumps to each interval mark, and frames closer
         * than the interval to the last rendered one are dropped. lastPresentationUs is not reset
         * here, so a later call continues from the previous call's value.
         */
        @SuppressWarnings("deprecation")
        public static void extractFrames(String videoPath, BitmapCallback listener) {

            MediaExtractor extractor = null;
            MediaCodec decoder = null;
            ImageReader imageReader = null;
            HandlerThread handlerThread = null;

            try {
                //设置媒体文件路径
                extractor = new MediaExtractor();
                // Any failure from here on is logged by the catch, and the finally releases
                // whatever was created.
                extractor.setDataSource(videoPath);

                //找到第一条视频轨
                MediaFormat mediaFormat = null;
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    String mime = format.getString(MediaFormat.KEY_MIME);
                    // Matches with contains("video"), unlike TrackFinder's prefix test; a track
                    // without a mime throws here and ends in the catch.
                    if (mime.contains("video")) {
                        mediaFormat = format;
                        extractor.selectTrack(i);
                        break;
                    }
                }

                //如果没找到视频轨
                if (mediaFormat == null) {
                    Log.d(TAG, "Can not get video format");
                    return;
                }

                //获取宽高，将宽高缩小4倍显示，防止OOM
                mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                        MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
                // The decoder is asked for a quarter of each dimension, and the ImageReader uses
                // the same reduced size: 1920x1080 becomes 480x270.
                mediaFormat.setInteger(MediaFormat.KEY_WIDTH,
                        mediaFormat.getInteger(MediaFormat.KEY_WIDTH) / 4);
                mediaFormat.setInteger(MediaFormat.KEY_HEIGHT,
                        mediaFormat.getInteger(MediaFormat.KEY_HEIGHT) / 4);

                //获取视频总时长,单位微妙，1000 000 微妙 == 1秒
                long duration = mediaFormat.getLong(MediaFormat.KEY_DURATION);

                //视频的MIME类型
                String mime = mediaFormat.getString(MediaFormat.KEY_MIME);

                //根据视频的MIME类型创建解码器
                decoder = MediaCodec.createDecoderByType(mime);

                //创建一个 ImageReader用于获取MediaCodec解码后的原始数据，YUV_420_888.
                // format,这里设置宽高时，一定要是mediaFormat的宽高
                // maxImages, ImageReader每次可以获取的最大的图片数量，值越大消耗的内存越大，怕OOM
                imageReader = ImageReader.newInstance(
                        mediaFormat.getInteger(MediaFormat.KEY_WIDTH),
                        mediaFormat.getInteger(MediaFormat.KEY_HEIGHT),
                        ImageFormat.YUV_420_888, 3);

                //接收MediaCodec解码后原始数据的Handler
                handlerThread = new HandlerThread("ImageReaderHandlerThread");
                // Image callbacks run on this thread, not on the thread running the decode loop.
                handlerThread.start();
                Handler handler = new Handler(handlerThread.getLooper());

                //视频每一帧的原始数据可用，开始执行我们的监听
                imageReader.setOnImageAvailableListener(
                        new ImageListener(listener), handler);

                //配置
                decoder.configure(mediaFormat, imageReader.getSurface(), null, 0);

                //开始解码
                decoder.start();

                // extract frames
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                boolean sawInputEOS = false;
                boolean sawOutputEOS = false;
                // idc counts interval jumps: with frameIntervalMs 1000, the extractor seeks to
                // 1,000,000 µs, then to 2,000,000 µs, and so on.
                int idc = 1;
                // A 5 ms wait for input and output buffers, so the loop can notice stopRequested.
                long timeout = 5000;
                //循环取帧
                while (!sawOutputEOS) {
                    // Checked once per iteration; breaking goes to finally, which stops the
                    // decoder without waiting for EOS.
                    if (stopRequested) {
                        break;
                    }
                    if (!sawInputEOS) {
                        // fill input
                        int inputBufIndex = decoder.dequeueInputBuffer(timeout);
                        if (inputBufIndex >= 0) {
                            // getInputBuffer needs API 21, which matches the class's @RequiresApi.
                            ByteBuffer dstBuf = decoder.getInputBuffer(inputBufIndex);
                            int sampleSize = extractor.readSampleData(dstBuf, 0);
                            // A size of 0 or less means no samples remain, so EOS is queued
                            // instead.
                            if (sampleSize > 0) {
                                decoder.queueInputBuffer(
                                        inputBufIndex, 0, sampleSize,
                                        extractor.getSampleTime(),
                                        0);
                                // 未设置取帧间隔时逐帧读取，否则按间隔跳转
                                if (frameIntervalMs == 0L) {
                                    extractor.advance();
                                } else {
                                    // SEEK_TO_PREVIOUS_SYNC lands on the sync sample at or before
                                    // the mark, which the decoder can start decoding from.
                                    extractor.seekTo(idc * frameIntervalMs * 1000,
                                            MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
                                    idc++;
                                }
                            } else {
                                decoder.queueInputBuffer(
                                        inputBufIndex, 0, 0, 0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                Log.d(TAG, "end of stream");
                                sawInputEOS = true;
                            }

                        }
                    }

                    if (!sawOutputEOS) {
                        // get decoded input
                        int outputBufIndex = decoder.dequeueOutputBuffer(info, timeout);
                        // These status codes carry no buffer; the loop goes back to feeding input.
                        if ((outputBufIndex == MediaCodec.INFO_TRY_AGAIN_LATER) ||
                                (outputBufIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) ||
                                (outputBufIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)) {
                            continue;
                        }

                        // An EOS buffer still goes through the render decision and release below.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d(TAG, "output EOS");
                            sawOutputEOS = true;
                        }

                        // Empty buffers are released without rendering.
                        boolean doRender = (info.size != 0);
                        long now = info.presentationTimeUs;
                        // The first output while lastPresentationUs is 0 becomes the reference and
                        // is rendered if it has data.
                        if (lastPresentationUs == 0) {
                            lastPresentationUs = now;
                        } else if (lastPresentationUs != 0) {
                            long diffUs = now - lastPresentationUs;
                            // 取帧间隔
                            if (frameIntervalMs != 0) {
                                // With frameIntervalMs 500 and a last rendered frame at 1.0 s, an
                                // output at 1.3 s (a 300 ms gap) is dropped, while one at 1.6 s is
                                // rendered and becomes the new reference.
                                if (diffUs < frameIntervalMs * 1000) {
                                    doRender = false;
                                } else {
                                    lastPresentationUs = now;
                                }
                                Log.d(TAG, "diff time in ms =" + (diffUs / 1000));
                            }
                        }
                        // Below, releaseOutputBuffer with doRender true sends the frame to the
                        // ImageReader surface, which triggers ImageListener; false only frees the
                        // buffer.
                        Log.d(TAG, "surface decoder given buffer " + outputBufIndex +
                                " (size=" + info.size + "),doRender = " + doRender +
                                ", presentationTimeUs=" + info.presentationTimeUs);
                        //decoder输出到ImageReader的Surface，doRender为true时渲染该帧
                        decoder.releaseOutputBuffer(outputBufIndex, doRender);
                    }
                }
            } catch (Exception e){
                AppLogger.logErrorWithTrace(TAG, "MediaExtractor", e);
            } finally {
                // The codec is released first, since it renders into the ImageReader's surface;
                // then the extractor, the reader and finally the handler thread.
                if (decoder != null) {
                    decoder.stop();
                    decoder.release();
                }
                if (extractor != null) {
                    extractor.release();
                }
                if (imageReader != null) {
                    imageReader.close();
                }
                if (handlerThread != null) {
                    handlerThread.quitSafely();
                }

            }
        }

        /**
         * Rendered Buffer 可用监听
         */
        private static class ImageListener implements ImageReader.OnImageAvailableListener {
            /**
             * Receives each rendered frame; when it is null, frames are still converted and then
             * discarded.
             */
            private final BitmapCallback listener;


            @Override
            public void onImageAvailable(ImageReader reader) {
                Log.i(TAG, "in OnImageAvailable");

                Image image = null;

                try {
                    // acquireLatestImage keeps only the newest frame when several are queued,
                    // closing the older ones.
                    image = reader.acquireLatestImage();
                    // Frames without a readable first plane are skipped.
                    if (image == null || image.getPlanes()[0].getBuffer() == null) {
                        return;
                    }

                    // Scales each side down by 8, on top of the decoder's reduction by 4.
                    Bitmap bitmap = imageToBitmap(image, 8);
                    if (listener != null && bitmap != null) {
                        Log.d(TAG, "onComplete bitmap ");
                        listener.onBitmap(bitmap);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closing returns the image to the reader, which holds at most 3, so later
                    // frames can still be acquired.
                    if (image != null) {
                        image.close();
                    }
                }
            }

            /**
             * Builds an ARGB_8888 bitmap from the bytes of imageToBytes, copied in as 4 bytes per
             * pixel.
             */
            @NonNull
            private Bitmap imageToBitmap(Image image, int ratio) {
                int width = image.getWidth() / ratio;
                int height = image.getHeight() / ratio;
                byte[] data = imageToBytes(image, ratio);
                Bitmap bitmap = Bitmap.createBitmap(height, width, Bitmap.Config.ARGB_8888);
                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(data));
                return bitmap;
            }

            /**
             * Passes the three YUV_420_888 planes and their row strides to YuvConverter, together
             * with the full frame size and the ratio, and returns the output array.
             */
            private byte[] imageToBytes(Image image, int ratio) {
                //image format will be YUV_420_888
                int width = image.getWidth();
                int height = image.getHeight();

                Image.Plane[] planes = image.getPlanes();
                // Sized for 4 bytes per output pixel, matching ARGB_8888.
                byte[] yuvData = new byte[width / ratio * height / ratio * 4];

                ByteBuffer yPlane = planes[0].getBuffer();
                int yPlaneStep = planes[0].getRowStride();

                ByteBuffer uPlane = planes[1].getBuffer();
                int uPlaneStep = planes[1].getRowStride();

                ByteBuffer vPlane = planes[2].getBuffer();
                int vPlaneStep = planes[2].getRowStride();

                YuvConverter.convert(yuvData,
                        yPlane, yPlaneStep,
                        uPlane, uPlaneStep,
                        vPlane, vPlaneStep,
                        width, height, ratio);
                return yuvData;
            }

            private ImageListener(BitmapCallback callback) {
                this.listener = callback;
            }

        }

        private static class YuvConverter {
            public static void convert(byte[] yuvData, ByteBuffer yPlane, int yPlaneStep, ByteBuffer uPlane, int uPlaneStep, ByteBuffer vPlane, int vPlaneStep, int width, int height, int ratio) {
            }
        }
    }

    public static class PlaceholderHelper {
        public static void noop(String first, String second, String third) {
        }
    }
}
