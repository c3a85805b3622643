/*
 * Immutable holder for a video encoder's settings; every field is public final and set once by the
 * constructor, which checks nothing, so the caller must supply valid sizes, rates and a matching
 * codec name and MIME type. toString prints every field except the profile level.
 */
package com.pririto.custom.screenrecorder;

import android.media.MediaCodecInfo;

/**
 * The settings of a video encoder: size, bit rate, frame rate, key frame interval, codec and its
 * profile level (null = the codec's default).
 */
public class EncoderConfig {
    public final int width;
    public final int height;
    public final int bitrate;
    public final int frameRate;
    public final int iFrameInterval;
    public final String codecName;
    public final String mimeType;
    /**
     * A null value means the codec's default profile and level are used, and it is the only field
     * that toString leaves out.
     */
    public final MediaCodecInfo.CodecProfileLevel codecProfileLevel;

    public EncoderConfig(int width, int height, int bitrate, int frameRate, int iFrameInterval,
                         String codecName, String mimeType, MediaCodecInfo.CodecProfileLevel codecProfileLevel) {
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.iFrameInterval = iFrameInterval;
        this.codecName = codecName;
        this.mimeType = mimeType;
        this.codecProfileLevel = codecProfileLevel;
    }

    @Override
    public String toString() {
        return "EncoderConfig{" + width + "x" + height + ", bitrate=" + bitrate + ", frameRate=" + frameRate
                + ", iFrameInterval=" + iFrameInterval + ", codec=" + codecName + ", mime=" + mimeType + '}';
    }
}
