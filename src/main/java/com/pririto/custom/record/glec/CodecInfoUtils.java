package com.pririto.custom.record.glec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;

/**
 * Readable names of AVC codec profiles, levels and colour formats, for the capability dump.
 */
public final class CodecInfoUtils {

    private CodecInfoUtils() {
    }

    /**
     * "profile-level", e.g. "High-4.1"; unknown values are given in hex.
     */
    public static String profileLevelToString(MediaCodecInfo.CodecProfileLevel level) {
        if (level == null) {
            return "null";
        }
        return avcProfileToString(level.profile) + '-' + avcLevelToString(level.level);
    }

    private static String avcProfileToString(int profile) {
        switch (profile) {
            case CodecProfileLevel.AVCProfileBaseline:
                return "Baseline";
            case CodecProfileLevel.AVCProfileConstrainedBaseline:
                return "ConstrainedBaseline";
            case CodecProfileLevel.AVCProfileMain:
                return "Main";
            case CodecProfileLevel.AVCProfileExtended:
                return "Extended";
            case CodecProfileLevel.AVCProfileHigh:
                return "High";
            case CodecProfileLevel.AVCProfileConstrainedHigh:
                return "ConstrainedHigh";
            case CodecProfileLevel.AVCProfileHigh10:
                return "High10";
            case CodecProfileLevel.AVCProfileHigh422:
                return "High422";
            case CodecProfileLevel.AVCProfileHigh444:
                return "High444";
            default:
                return "0x" + Integer.toHexString(profile);
        }
    }

    private static String avcLevelToString(int level) {
        switch (level) {
            case CodecProfileLevel.AVCLevel1:
                return "1";
            case CodecProfileLevel.AVCLevel1b:
                return "1b";
            case CodecProfileLevel.AVCLevel11:
                return "1.1";
            case CodecProfileLevel.AVCLevel12:
                return "1.2";
            case CodecProfileLevel.AVCLevel13:
                return "1.3";
            case CodecProfileLevel.AVCLevel2:
                return "2";
            case CodecProfileLevel.AVCLevel21:
                return "2.1";
            case CodecProfileLevel.AVCLevel22:
                return "2.2";
            case CodecProfileLevel.AVCLevel3:
                return "3";
            case CodecProfileLevel.AVCLevel31:
                return "3.1";
            case CodecProfileLevel.AVCLevel32:
                return "3.2";
            case CodecProfileLevel.AVCLevel4:
                return "4";
            case CodecProfileLevel.AVCLevel41:
                return "4.1";
            case CodecProfileLevel.AVCLevel42:
                return "4.2";
            case CodecProfileLevel.AVCLevel5:
                return "5";
            case CodecProfileLevel.AVCLevel51:
                return "5.1";
            case CodecProfileLevel.AVCLevel52:
                return "5.2";
            case CodecProfileLevel.AVCLevel6:
                return "6";
            case CodecProfileLevel.AVCLevel61:
                return "6.1";
            case CodecProfileLevel.AVCLevel62:
                return "6.2";
            default:
                return "0x" + Integer.toHexString(level);
        }
    }

    /**
     * The name of a CodecCapabilities colour format; unknown values are given in hex.
     */
    public static String colorFormatToString(int colorFormat) {
        switch (colorFormat) {
            case CodecCapabilities.COLOR_FormatSurface:
                return "Surface";
            case CodecCapabilities.COLOR_FormatYUV420Flexible:
                return "YUV420Flexible";
            case CodecCapabilities.COLOR_FormatYUV420Planar:
                return "YUV420Planar";
            case CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                return "YUV420SemiPlanar";
            case CodecCapabilities.COLOR_FormatYUV420PackedPlanar:
                return "YUV420PackedPlanar";
            case CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar:
                return "YUV420PackedSemiPlanar";
            case CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                return "TI_YUV420PackedSemiPlanar";
            case CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                return "QCOM_YUV420SemiPlanar";
            case CodecCapabilities.COLOR_FormatYUV422Flexible:
                return "YUV422Flexible";
            case CodecCapabilities.COLOR_FormatYUV444Flexible:
                return "YUV444Flexible";
            case CodecCapabilities.COLOR_FormatRGBFlexible:
                return "RGBFlexible";
            case CodecCapabilities.COLOR_Format32bitABGR8888:
                return "32bitABGR8888";
            case CodecCapabilities.COLOR_FormatRGBAFlexible:
                return "RGBAFlexible";
            default:
                return "0x" + Integer.toHexString(colorFormat);
        }
    }
}
