/*
 * Records a display to H.264 on its own thread: run() creates a surface-input AVC encoder, hands
 * its input surface and the crop rectangle to an EncodeDecodeSurface renderer, points a virtual
 * display from a MediaProjection or DisplayManager at the renderer's surface, and runs the
 * renderer loop. Each frame the renderer reports drains one encoder output, which goes to an MP4
 * MediaMuxer or, after setWriteToFile(true), to a raw stream with SPS and PPS before key frames.
 * On finish, finishEncoding drains to end of stream and notifies a lock that release() waits on.
 * Static helpers cache AVC encoders and fit size, frame rate and bitrate.
 */
package com.pririto.custom.record.glec;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Range;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.pririto.custom.define.AppConstants;
import com.pririto.custom.screenrecorder.EncoderConfig;
import com.pririto.custom.util.AppUtils;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * GPU input -> GL影像处理 -> Media Encoder
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class MediaEncoder extends Thread {
    private static final String TAG = "MediaEncoder";

    // parameters for the encoder
    public static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video
    /**
     * Static cache shared by every instance, filled once by initEncoders; null until the first
     * constructor or createEncoderConfig call.
     */
    private static MediaCodecInfo[] encoderInfos;
    /**
     * Name of the first entry listEncoders returned; createEncoderConfig fits its sizes to this
     * encoder.
     */
    public static String defaultEncoderName;
    /**
     * Holds the text logged for the last encoder by logCapabilities; once non-empty, later
     * logCapabilities calls return at once.
     */
    public static String capabilitiesDump;

    /**
     * Marks that no muxer track exists yet; writeSampleData drops samples while this is current
     * and no raw stream is open.
     */
    private static final int INVALID_TRACK = -1;

    private final boolean audioEnabled = false;

    /**
     * width, height and dpi size the virtual display, and width and height also size the encoder;
     * the crop values go only to the renderer.
     */
    private int width, height;
    private int cropX, cropY, cropWidth, cropHeight;
    private int dpi;

    private String outputPath;
    /**
     * Created only when writeToFile was false at prepareEncoder, started in onFormatChanged, and
     * stopped and released in release().
     */
    private MediaMuxer muxer;

    /**
     * onFrame receives each bitmap the renderer captures after refreshFrame asks for one.
     */
    public interface FrameListener {
        void onFrame(Bitmap image);

        void onEncoded(byte[] data);
    }

    /**
     * Called from the renderer's finish callback after finishEncoding has drained the encoder.
     */
    public interface StopListener {
        void onStop();
    }

    private DisplayManager displayManager;

    private Surface inputSurface;
    private EncodeDecodeSurface surfaceRenderer;

    private FrameListener frameListener;
    private StopListener stopListener;

    /**
     * The constructors set one of mediaProjection and displayManager; run() uses mediaProjection
     * whenever it is non-null.
     */
    private MediaProjection mediaProjection;
    private VirtualDisplay virtualDisplay;
    private MediaCodec encoder;

    /**
     * Reused by every drainEncoder call; dequeueOutputBuffer overwrites it, and writeSampleData
     * may rewrite its size and timestamp before the sample is written.
     */
    private MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Defaults copied into the MediaFormat by prepareEncoder, so setBitRate and setFrameRate only
     * take effect before start().
     */
    private int bitRate = 4000000;
    private int frameRate = 60;
    private int iFrameInterval = 1; // 1 seconds between I-frames
    /**
     * Stays 0 until the first sample reaches the raw stream; that one sample skips emulation
     * prevention.
     */
    private int firstFrameWritten;
    private final int dequeueTimeoutUs = 10000; // time out after 10000 micro seconds
    /**
     * SPS and PPS taken from csd-0 and csd-1 at the format change; the raw-stream path writes them
     * before each key frame and they are null before then.
     */
    private byte[] spsBytes = null;
    private byte[] ppsBytes = null;

    /**
     * Only stores parameters and loads the static encoder cache; the codec, renderer and virtual
     * display are created later in run().
     */
    public MediaEncoder(DisplayManager displayManager,
                        int width, int height,
                        int dpi,
                        int cropX, int cropY, int cropWidth, int cropHeight,
                        @NonNull String outputPath) {
        this.displayManager = displayManager;
        this.outputPath = outputPath;

        applyParams(width, height, dpi, cropX,  cropY, cropWidth, cropHeight);

        // On the first call, a device with no AVC encoder makes initEncoders throw
        // ArrayIndexOutOfBoundsException, because it reads element 0 of an empty array.
        initEncoders();
    }

    /**
     * Same as the DisplayManager constructor, but run() will create the virtual display through
     * this MediaProjection.
     */
    public MediaEncoder(MediaProjection mediaProjection,
                        int width, int height,
                        int dpi,
                        int cropX, int cropY, int cropWidth, int cropHeight,
                        @NonNull String outputPath) {
        this.mediaProjection = mediaProjection;
        this.outputPath = outputPath;

        applyParams(width, height, dpi, cropX,  cropY, cropWidth, cropHeight);

        initEncoders();
    }

    /**
     * Hands this thread to the renderer loop; run() releases the encoder only once this returns.
     */
    private void finishRendering() {
        surfaceRenderer.runLoop();
    }

    private void applyParams(int width, int height, int dpi, int cropX, int cropY, int cropWidth, int cropHeight) {
        this.width = width;
        this.height = height;
        this.dpi = dpi;

        this.cropX = cropX;
        this.cropY = cropY;
        this.cropWidth = cropWidth;
        this.cropHeight = cropHeight;
    }

    /**
     * Must run before the virtual display is created, because the display renders into
     * surfaceRenderer.getSurface().
     */
    private void prepareEncoder() throws IOException {

        // Set configuration parameters for the encoder.
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        // COLOR_FormatSurface tells the codec its input comes from createInputSurface instead of
        // queued byte buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);

        encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // MediaCodec allows createInputSurface only after configure and before start, which fixes
        // its place between them.
        inputSurface = encoder.createInputSurface();

        surfaceRenderer = new EncodeDecodeSurface(inputSurface, width, height, frameRate,
                cropX, cropY, cropWidth, cropHeight);
        // Callbacks run against this encoder: each ready frame drains at most one output item, and
        // finishing drains to end of stream before stopListener is told.
        surfaceRenderer.setCallback(new EncodeDecodeSurface.FrameCallback() {
            @Override
            public void onStarted() {
            }

            @Override
            public void onBitmapCaptured(Bitmap bitmap) {
                if (frameListener != null) {
                    frameListener.onFrame(bitmap);
                }
            }

            @Override
            public void onFinished() {
                finishEncoding();
                if (stopListener != null) {
                    stopListener.onStop();
                }
            }

            @Override
            public void onFrameReady() {
                drainEncoder(false);
            }
        });

        encoder.start();

        try {
            AppConstants.logError(TAG, "temp v:" + outputPath);
            // writeToFile is read only here, so setWriteToFile must precede start(). If opening
            // fails the exception is just printed, and with neither output set writeSampleData
            // drops every sample.
            if (writeToFile) {
                outputStream = new BufferedOutputStream(new FileOutputStream(outputPath));
            } else {
                muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Until this runs the muxer has no track, because MediaMuxer needs addTrack and start before
     * it accepts samples; samples drained earlier are dropped.
     */
    private void onFormatChanged() {
        MediaFormat outputFormat = encoder.getOutputFormat();
        readCodecSpecificData(outputFormat);
        if (muxer != null) {
            videoTrackIndex = muxer.addTrack(outputFormat);
            muxer.start();
        }
    }

    /**
     * Keeps the whole backing array of each csd buffer; a missing entry is only logged and leaves
     * the earlier value in place.
     */
    private void readCodecSpecificData(MediaFormat outputFormat){
        ByteBuffer sps = outputFormat.getByteBuffer("csd-0");
        if (sps != null) {
            spsBytes = sps.array();
            Log.i(TAG, "sps:" + AppUtils.bytesToHex(spsBytes));
        }else {
            Log.e(TAG, "Format sps is NULL");
        }
        ByteBuffer pps = outputFormat.getByteBuffer("csd-1");
        if (pps != null) {
            ppsBytes = pps.array();
            Log.i(TAG, "pps:" + AppUtils.bytesToHex(ppsBytes));
        } else {
            Log.e(TAG, "Format pps is NULL");
        }
    }

    private OutputStream outputStream;
    private int videoTrackIndex = INVALID_TRACK;
    private long firstPresentationTimeUs;
    private boolean writeToFile;
    private long pendingTimeUs;
    private long lastPresentationTimeUs;

    /**
     * Sends one encoded sample to the muxer or the raw stream; only the muxer is given the
     * BufferInfo itself.
     */
    private void writeSampleData(int trackIndex, MediaCodec.BufferInfo bufferInfo, ByteBuffer encodedData) {
        // Covers the gap before onFormatChanged adds a track, or a failed open in prepareEncoder,
        // when there is nowhere to write.
        if (INVALID_TRACK == trackIndex && outputStream == null) {
            Log.w(TAG, "writeSampleData to INVALID track");
            return;
        }
        // The muxer already got SPS/PPS through the format passed to addTrack, so a codec-config
        // buffer is zeroed to skip it; the raw stream writes it like any sample.
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            if (outputStream == null) {
                bufferInfo.size = 0;
            }
        }

        boolean isEOSFlagChecked = (bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
        if (isEOSFlagChecked) {
            Log.i(TAG, "BUFFER_FLAG_END_OF_STREAM");
        }

        // Empty buffers are dropped unless flagged end of stream, which the muxer still gets as an
        // empty flagged sample. In raw-stream mode both track indexes are INVALID_TRACK, so they
        // match and timestamps are still rebased.
        if (bufferInfo.size != 0 || isEOSFlagChecked) {
            if (bufferInfo.presentationTimeUs != 0 && trackIndex == videoTrackIndex) {
                adjustTimestamp(bufferInfo);
            }
        } else {
            encodedData = null;
        }

        if (encodedData != null) {
            if (muxer != null) {
                // lastPresentationTimeUs keeps the rebased time of the newest muxed sample;
                // position and limit narrow the buffer to offset..offset+size.
                lastPresentationTimeUs = bufferInfo.presentationTimeUs;
                ((Buffer) encodedData).position(bufferInfo.offset);
                ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);
                muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
            } else if (outputStream != null) {
                ((Buffer) encodedData).position(bufferInfo.offset);
                ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);
                try {
                    // SPS then PPS go before every key frame so decoding can begin at any key
                    // frame in the raw stream.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                        outputStream.write(addEmulationPrevention(spsBytes));
                        outputStream.write(addEmulationPrevention(ppsBytes));
                    }
                    byte[] dst = new byte[bufferInfo.size];
                    encodedData.get(dst, 0, dst.length);
                    if (firstFrameWritten == 0) {
                        firstFrameWritten = 1;
                        AppConstants.logError(TAG, "0x" + AppUtils.bytesToHex(dst));
                        outputStream.write(dst);
                    } else {
                        outputStream.write(addEmulationPrevention(dst));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Static scratch space shared by all instances and reused on every addEmulationPrevention
     * call; an output over 4 MB makes put throw BufferOverflowException.
     */
    private final static int INITIAL_CAPACITY = 4 * 1024 * 1024;// 初分配4MB
    private final static byte[] scratchBuffer = new byte[INITIAL_CAPACITY];
    /**
     * Lower bound on the step adjustSize uses, even when the codec reports a smaller alignment.
     */
    private static final int MIN_ALIGNMENT = 16;
    private final static ByteBuffer scratchByteBuffer = ByteBuffer.wrap(scratchBuffer);

    /**
     * Copies data through scratchByteBuffer, inserting 0x03 after each two consecutive 0x00 bytes
     * whose second byte lies past index 4; null or arrays of 4 bytes or fewer come back as the
     * same reference. Example: 00 00 00 01 65 00 00 01 becomes nine bytes, 00 00 00 01 65 00 00 03
     * 01.
     */
    private static byte[] addEmulationPrevention(byte[] data) {
        if (data == null || data.length <= 4) {
            return data;
        }
        final int origLen = data.length;
        int skipBytes = 0;
        byte before = data[0];
        ((Buffer) scratchByteBuffer).clear();
        for (int i = 0 ; i < origLen; i++) {
            byte b = data[i];
            if (i > 4) {
                scratchByteBuffer.put(b);
                if (before == 0 && b == 0) {
                    // 两个0x00之后插入0x03，并以0x03作为前一字节继续比较
                    skipBytes++;
                    // Because 0x03 then becomes the previous byte, three zeros in a row, 00 00 00,
                    // give 00 00 03 00 with one insertion, not two.
                    b = 0x03;
                    scratchByteBuffer.put(b);
                }
            } else {
                scratchByteBuffer.put(b);
            }
            before = b;
        }
        // skipBytes counts insertions, so the result is the input length plus one byte per
        // inserted 0x03.
        byte[] output = new byte[origLen + skipBytes];
        ((Buffer) scratchByteBuffer).position(0);
        scratchByteBuffer.get(output);
        return output;
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    static MediaCodecInfo[] listEncoders(String mimeType) {
        MediaCodecList mcl = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] allCodecs = mcl.getCodecInfos();
        List<MediaCodecInfo> result = new ArrayList<>();
        for (MediaCodecInfo ci : allCodecs) {
            if (!ci.isEncoder()) continue;
            try {
                MediaCodecInfo.CodecCapabilities ccaps = ci.getCapabilitiesForType(mimeType);
                if (ccaps == null) continue;
            } catch (IllegalArgumentException e) {
                // unsupported
                continue;
            }
            result.add(ci);
        }
        return result.toArray(new MediaCodecInfo[result.size()]);
    }

    /**
     * Aligns both sides, derives a bitrate, shrinks the size if the codec rejects it, then steps
     * frame rate and bitrate down until supported or at a floor. Returns null only when the
     * default encoder is not found by name. Example: 1920x1080 stays 1920x1080 at 60 fps with
     * 5,662,310 bps if the codec accepts all three.
     */
    public static EncoderConfig createEncoderConfig(int width, int height) {
        initEncoders();
        String encoderName = defaultEncoderName;
        MediaCodecInfo encoderInfo = findEncoderByName(encoderName);
        if (encoderInfo == null) {
            return null;
        }

        MediaCodecInfo.VideoCapabilities caps = encoderInfo.getCapabilitiesForType(MIME_TYPE).getVideoCapabilities();

        int encFrameRate = 60; // 60fps
        int newWidth = width;
        int newHeight = height;

        newWidth = alignSize(newWidth);
        newHeight = alignSize(newHeight);

        // Bitrate comes from the aligned pixel count; adjustSize replaces it together with the
        // size when the size changes.
        int newBitrate = computeBitrate(newWidth * newHeight);
        if (!caps.isSizeSupported(newWidth, newHeight)) {
            Log.w(TAG, encoderName + " height range: " + caps.getSupportedHeights() + "\n width range: " + caps.getSupportedWidths());

            // adjust size if needed
            Rect rect = adjustSize(caps, newWidth, newHeight);
            // adjustSize packs its results into a Rect: left is width, top is height, right is
            // bitrate, bottom is frame rate (always 60).
            newWidth = rect.left;
            newHeight = rect.top;
            newBitrate = rect.right;
            encFrameRate = rect.bottom;

        }
        // Drops 5 fps per pass with a floor of 15 (60, 55, ... 15); at 15 the loop exits even if
        // still unsupported, so that rate is returned anyway.
        while (!caps.getSupportedFrameRates().contains(encFrameRate)) {
            Log.w(TAG, String.format("codec '%s' unsupported frame rate %d", encoderName, encFrameRate));
            // error - unsupported frame rate
            if (encFrameRate <= 15) {
                break;
            }
            encFrameRate -= 5;
            if (encFrameRate < 15) {
                encFrameRate = 15;
            }
        }
        // Same stepping, now testing size and rate together, starting from the rate the previous
        // loop left.
        while (!caps.areSizeAndRateSupported(newWidth, newHeight, encFrameRate)) {
            Log.w(TAG, String.format("codec '%s' unsupported size %dx%d with frameRate %d", encoderName, newWidth, newHeight, encFrameRate));
            // error - unsupported size with this frame rate
            if (encFrameRate <= 15) {
                break;
            }
            encFrameRate -= 5;
            if (encFrameRate < 15) {
                encFrameRate = 15;
            }
        }

        // Drops 1,000,000 bps per pass with a floor of 800,000; e.g. 5,662,310 goes to 4,662,310,
        // then 3,662,310, until the codec's range contains it.
        while (!caps.getBitrateRange().contains(newBitrate)) {
            Log.w(TAG, String.format("codec '%s' unsupported bitrate %d", encoderName, newBitrate));
            // error - unsupported bitrate
            if (newBitrate <= 800 * 1000) {
                break;
            }
            newBitrate -= 1000 * 1000;
            if (newBitrate < 800 * 1000) {
                newBitrate = 800 * 1000;
            }
        }
        AppConstants.logInfo(TAG, String.format(Locale.getDefault(), "solution: codec '%s' size %dx%d with frameRate %d, bitrate %d", encoderName,
                newWidth, newHeight, encFrameRate, newBitrate));
        return new EncoderConfig(newWidth, newHeight, newBitrate, encFrameRate, 1, encoderName, MIME_TYPE, null);
    }

    /**
     * createEncoderConfig applies this to both width and height; e.g. 1000 becomes 992 and 721
     * becomes 720, while 1080 is kept though it is not a multiple of 16.
     */
    public static int alignSize(int width) {
        // 1080 保持不变，其它尺寸向下按16对齐
        if (1080 == width) {
            return width;
        }
        return width / 16 * 16;
    }

    /**
     * Multiplier applied to every tier in computeBitrate; being static, a change affects all later
     * calls.
     */
    private static float bitrateFactor = 1.8f;

    /**
     * res is width times height; the tier is picked by pixel count, then scaled by bitrateFactor,
     * and the compound assignment truncates the float product to int. Example: 1280x720 = 921,600
     * pixels hits the 2560*1024 tier, and 2,621,440 x 1.8 = 4,718,592.
     */
    public static int computeBitrate(int res) {
        int newBitrate;
        if (res <= 640 * 360) {
            newBitrate = 1024 * 1000;
        } else if (res <= 640 * 480) {
            newBitrate = 1536 * 1000;
        } else if (res <= 800 * 480) {
            newBitrate = 1800 * 1024;
        } else if (res <= 960 * 544) {
            newBitrate = 2048 * 1024;
        } else if (res <= 1280 * 720) {
            newBitrate = 2560 * 1024;
        } else if (res <= 1920 * 1088) {
            newBitrate = 3072 * 1024;
        } else {
            newBitrate = 3500 * 1024;
        }
        newBitrate *= bitrateFactor;
        return newBitrate;
    }

    /**
     * Corrects one axis: an out-of-range width is set to the codec maximum and height scaled by
     * the same ratio, otherwise an out-of-range height gets the mirror treatment; with both in
     * range the size comes back unchanged. The scaled side is aligned down unless exactly 1080,
     * then reduced one alignment step at a time until isSizeSupported accepts it.
     */
    private static Rect adjustSize(MediaCodecInfo.VideoCapabilities caps, int width, int height) {
        int newWidth = width;
        int newHeight = height;

        int encFrameRate = 60;
        int heightAlignment = Math.max(MIN_ALIGNMENT, caps.getHeightAlignment());
        int widthAlignment = Math.max(MIN_ALIGNMENT, caps.getWidthAlignment());

        Range<Integer> widthRange = caps.getSupportedWidths();
        Range<Integer> heightRange = caps.getSupportedHeights();
        if (!widthRange.contains(newWidth)) {
            int adjustWidth = widthRange.getUpper();
            // Example: 2400x1080 with a maximum width of 1920 gives height 1080*1920/2400 = 864,
            // already a multiple of 16, so the size becomes 1920x864 before the support loop.
            newHeight = newHeight * adjustWidth / newWidth;
            //ensure align correct
            if (newHeight != 1080) {
                int offset = newHeight % heightAlignment;
                if (offset != 0) {
                    newHeight = newHeight - offset;
                }
            }
            newWidth = adjustWidth;

            while (!caps.isSizeSupported(newWidth, newHeight)) {
                newHeight -= heightAlignment;
                AppConstants.logInfo(TAG, "new video size:" + newWidth + "x" + newHeight);
            }
        } else if (!heightRange.contains(newHeight)) {
            int adjustHeight = heightRange.getUpper();
            newWidth = newWidth * adjustHeight / newHeight;
            //ensure align correct
            if (newWidth != 1080) {
                int offset = newWidth % widthAlignment;
                if (offset != 0) {
                    newWidth = newWidth - offset;
                }
            }
            newHeight = adjustHeight;

            while (!caps.isSizeSupported(newWidth, newHeight)) {
                newWidth -= widthAlignment;
                AppConstants.logInfo(TAG, "new video size:" + newWidth + "x" + newHeight);
            }
        }
        int newBitrate = computeBitrate(newWidth * newHeight);
        return new Rect(newWidth, newHeight, newBitrate, encFrameRate);
    }

    /**
     * Exact, case-sensitive name match over the cached list; null for a null name or no match.
     */
    private static MediaCodecInfo findEncoderByName(String encoderName) {
        initEncoders();
        if (encoderName == null) {
            return null;
        } else {
            MediaCodecInfo codecInfo = null;

            for (MediaCodecInfo mediaCodecInfo : encoderInfos) {
                if (mediaCodecInfo.getName().equals(encoderName)) {
                    codecInfo = mediaCodecInfo;
                    break;
                }
            }

            return codecInfo;
        }
    }

    /**
     * Fills the static cache on the first call only; later calls return at once. An empty encoder
     * list makes the index 0 read throw.
     */
    private static void initEncoders() {
        if (encoderInfos == null) {
            encoderInfos = listEncoders(MIME_TYPE);
            defaultEncoderName = encoderInfos[0].getName();
            logCapabilities(encoderInfos, MIME_TYPE);
        }
    }

    /**
     * Logs one line per encoder with its size, frame-rate and bitrate ranges, profile levels and
     * color formats, plus audio limits if present. capabilitiesDump is overwritten each pass, so
     * it ends holding the last encoder's line.
     */
    private static void logCapabilities(MediaCodecInfo[] mediaCodecInfos, String mimeType) {
        if (!TextUtils.isEmpty(capabilitiesDump)) {
            return;
        }
        for (MediaCodecInfo encoderInfo : mediaCodecInfos) {
            StringBuilder sb = new StringBuilder(512);
            MediaCodecInfo.CodecCapabilities caps = encoderInfo.getCapabilitiesForType(mimeType);
            sb.append("Encoder '").append(encoderInfo.getName()).append('\'');
            sb.append("  supported : ").append(Arrays.toString(encoderInfo.getSupportedTypes()));
            MediaCodecInfo.VideoCapabilities videoCaps = caps.getVideoCapabilities();
            if (videoCaps != null) {
                sb.append("  Video capabilities:");
                sb.append("  Widths: ").append(videoCaps.getSupportedWidths());
                sb.append("  Heights: ").append(videoCaps.getSupportedHeights());
                sb.append("  Frame Rates: ").append(videoCaps.getSupportedFrameRates());
                sb.append("  Bitrate: ").append(videoCaps.getBitrateRange());
                // initEncoders passes MIME_TYPE, so from there profile levels are always listed.
                if (MIME_TYPE.equals(mimeType)) {
                    MediaCodecInfo.CodecProfileLevel[] levels = caps.profileLevels;
                    sb.append("  Profile-levels: ");
                    for (MediaCodecInfo.CodecProfileLevel level : levels) {
                        sb.append("  ").append(CodecInfoUtils.profileLevelToString(level));
                    }
                }
                sb.append("  Color-formats: ");
                for (int cf : caps.colorFormats) {
                    sb.append("  ").append(CodecInfoUtils.colorFormatToString(cf));
                }
            }
            MediaCodecInfo.AudioCapabilities audioCaps = caps.getAudioCapabilities();
            if (audioCaps != null) {
                sb.append(" Audio capabilities:");
                sb.append(" Sample Rates: ").append(Arrays.toString(audioCaps.getSupportedSampleRates()));
                sb.append(" Bit Rates: ").append(audioCaps.getBitrateRange());
                sb.append(" Max channels: ").append(audioCaps.getMaxInputChannelCount());
            }
            capabilitiesDump = sb.toString();
            AppConstants.logInfo(TAG, capabilitiesDump);
        }
    }

    /**
     * Rebases times so the first adjusted sample starts at 0: a first time of 5,000,000 µs and a
     * next of 5,016,666 µs become 0 and 16,666. A stored 0 means unset, which is why
     * writeSampleData never passes a zero time here.
     */
    private void adjustTimestamp(MediaCodec.BufferInfo bufferInfo) {
        if (firstPresentationTimeUs == 0) {
            firstPresentationTimeUs = bufferInfo.presentationTimeUs;
            bufferInfo.presentationTimeUs = 0;
        } else {
            bufferInfo.presentationTimeUs = bufferInfo.presentationTimeUs - firstPresentationTimeUs;
        }
    }

    private long maxSpanUs = 0;
    private long minSpanUs;

    /**
     * finishEncoding notifies this when draining ends; release() waits on it for at most one
     * second before closing the output.
     */
    private final Object lock = new Object();

    /**
     * Signals end of input to the surface encoder and drains until drainEncoder returns a negative
     * value. INFO_TRY_AGAIN_LATER and the format and buffer change codes are negative too, so a
     * 100 ms timeout or a change also ends the loop, not only the end-of-stream buffer.
     */
    private void finishEncoding() {
        try {
            encoder.signalEndOfInputStream();
            int result;
            do {
                result = drainEncoder(true);
                AppConstants.logWarning(TAG, "startEncode END");
            } while (result >= 0);
            AppConstants.logInfo(TAG, "max span:" + maxSpanUs + ",min span:" + minSpanUs);
        } catch (Exception e) {
            e.printStackTrace();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            ByteBuffer enVideoBuf = ByteBuffer.allocate(0);
            bufferInfo.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            if (videoTrackIndex != INVALID_TRACK) {
                writeSampleData(videoTrackIndex, bufferInfo, enVideoBuf);
            }
            videoTrackIndex = INVALID_TRACK;
        }

        // Notifies on both paths so release() need not wait out its full second.
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    /**
     * @param endOfStream wait longer for output while draining at end of stream
     * @return output buffer index (>= 0) or a negative MediaCodec info code, -1 = end-of-stream
     */
    private int drainEncoder(boolean endOfStream) {
        // Dequeues at most one output item per call, waiting 10 ms per frame or 100 ms while
        // finishing. -1 is also the value of INFO_TRY_AGAIN_LATER, so a -1 result alone does not
        // tell a timeout from end of stream.
        int outputBufferId = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? 100 * 1000
                : dequeueTimeoutUs);

        if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            Log.i(TAG, "INFO_OUTPUT_FORMAT_CHANGED");
            onFormatChanged();
        } else if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.i(TAG, "retrieving buffers time out!");
        } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            // wait for MediaFormat
            Log.i(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
        } else if (outputBufferId >= 0) {

            // getOutputBuffers is the array-based API from before Lollipop; getOutputBuffer(int)
            // returns the single buffer for this index.
            if (!AppUtils.isLollipopOrLater()) {
                writeSampleData(videoTrackIndex, bufferInfo, encoder.getOutputBuffers()[outputBufferId]);
            } else {
                writeSampleData(videoTrackIndex, bufferInfo, encoder.getOutputBuffer(outputBufferId));
            }
            // Released only after writeSampleData has consumed the buffer; it must not be touched
            // after this call.
            encoder.releaseOutputBuffer(outputBufferId, false);
            // bufferInfo still holds this buffer's flags after release, so the end-of-stream check
            // can come after it.
            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                return -1;
            }
        } else {
            Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + outputBufferId);
        }
        return outputBufferId;
    }

    /**
     * Stops the renderer, then waits up to one second on lock for finishEncoding before stopping
     * the muxer or flushing and closing the raw stream. Failures in muxer stop and release are
     * caught separately, so one failing does not skip the other.
     */
    public void release() {
        if (surfaceRenderer != null) {
            surfaceRenderer.stop();
            surfaceRenderer = null;
        }

        synchronized (lock) {
            try {
                lock.wait(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (muxer != null) {
                try {
                    muxer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    muxer.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                muxer = null;
            }
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                outputStream = null;
            }
        }
    }

    /**
     * Chooses raw stream over muxer; it must come before start() because prepareEncoder reads it
     * once. Returns this for chaining.
     */
    public MediaEncoder setWriteToFile(boolean writeToFile) {
        this.writeToFile = writeToFile;
        return this;
    }

    /**
     * The bitmap arrives later through frameListener.onFrame. Throws NullPointerException before
     * prepareEncoder creates the renderer or after release() clears it.
     */
    public void refreshFrame() {
        surfaceRenderer.requestCapture();
    }

    /**
     * Runs at the end of run() once the renderer loop returns, stopping and releasing the codec,
     * then the virtual display.
     */
    public void releaseEncoder() {

        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }

        if (virtualDisplay != null) {
            virtualDisplay.release();
        }
    }

    @Override
    public void run() {
        // This thread was built without a Runnable, so super.run() does nothing.
        super.run();

        try {
            prepareEncoder();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The display renders into the renderer's surface, not inputSurface, so each frame passes
        // through the renderer that holds inputSurface and the crop values.
        if (mediaProjection != null) {
            virtualDisplay = mediaProjection.createVirtualDisplay("screen", width, height, dpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, surfaceRenderer.getSurface(),
                    null, null);
        } else {
            virtualDisplay = displayManager.createVirtualDisplay("screen", width, height, dpi,
                    surfaceRenderer.getSurface(),
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC);
        }
        // The virtual display stays live until the renderer loop returns; only then is the encoder
        // released.
        finishRendering();

        releaseEncoder();
    }

    public void setFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }

    public void setStopListener(StopListener stopListener) {
        this.stopListener = stopListener;
    }

    /**
     * Only effective before start(), since prepareEncoder copies bitRate into the MediaFormat.
     */
    public MediaEncoder setBitRate(int bitRate) {
        this.bitRate = bitRate;
        return this;
    }

    /**
     * Only effective before start(); prepareEncoder passes frameRate to both the MediaFormat and
     * the renderer.
     */
    public MediaEncoder setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        return this;
    }

    /**
     * Owns a copy of one encoded sample so it outlives the codec buffer; info is copied field for
     * field, including the source offset, while data holds only size bytes starting at index 0.
     */
    private static class BufferEntry {
        public MediaCodec.BufferInfo info;
        public ByteBuffer data;

        public BufferEntry(MediaCodec.BufferInfo sourceInfo, ByteBuffer sourceData) {
            this.info = new MediaCodec.BufferInfo();
            this.info.set(sourceInfo.offset, sourceInfo.size, sourceInfo.presentationTimeUs,
                    sourceInfo.flags);
            // Moves sourceData's position and limit, leaving the caller's buffer positioned at the
            // end of the sample.
            final byte[] bytes = new byte[sourceInfo.size];
            ((Buffer) sourceData).position(sourceInfo.offset);
            ((Buffer) sourceData).limit(sourceInfo.offset + sourceInfo.size);
            sourceData.get(bytes);
            this.data = ByteBuffer.wrap(bytes);
        }

        /**
         * A missing info counts as timestamp 0.
         */
        public long getTimestamp() {
            return this.info == null ? 0 : this.info.presentationTimeUs;
        }
    }

    /**
     * Keeps recent samples; offer returns the oldest entry once the list reaches 15 (capacity
     * minus 1), so at most 14 remain after any offer. Example: the 15th offer adds, scans all 15
     * for the smallest timestamp and removes and returns it; earlier offers return null, and ties
     * go to the lowest index.
     */
    private static class BufferQueue {
        private final int capacity = 16;

        final List<BufferEntry> entries;

        private BufferQueue() {
            entries = new ArrayList<>(capacity);
        }

        public BufferEntry offer(BufferEntry entry) {
            BufferEntry tail = null;
            this.entries.add(entry);
            if (this.entries.size() >= capacity - 1) {
                int targetIndex = 0;
                long minTimestamp = this.entries.get(targetIndex).getTimestamp();
                for (int i = 1; i < this.entries.size(); i++) {
                    BufferEntry e = this.entries.get(i);
                    if (minTimestamp > e.getTimestamp()) {
                        minTimestamp = e.getTimestamp();
                        targetIndex = i;
                    }
                }
                tail = this.entries.remove(targetIndex);
            }
            return tail;
        }


        void clear2() {
            entries.clear();
        }

        public List<BufferEntry> sortedEntries() {
            // Sorts the live list in place by ascending timestamp and returns that list, not a
            // copy.
            Collections.sort(this.entries, (o1, o2) -> compareTimestamps(o1, o2));
            return this.entries;
        }

        private static int compareTimestamps(BufferEntry lhs, BufferEntry rhs) {
            // The comparator's sign comes from casting the long difference to int, so it follows
            // timestamp order while two timestamps differ by less than 2^31 µs.
            long delta = lhs.getTimestamp() - rhs.getTimestamp();
            return (int) delta;
        }
    }
}
