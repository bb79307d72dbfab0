/*
 * Parses an H.264 sequence parameter set with BitReader, reading fields in the order they occur.
 * It derives the displayed frame width and height after cropping, and the pixel aspect ratio from
 * the video usability information. Fields that matter only for walking the stream are read and
 * discarded, and the result object keeps just width and height.
 */
package com.caldalor.player.core.h264;

import android.util.Log;

public final class SpsParser {
    /**
     * Indexed by aspect_ratio_idc from the VUI; index 0 (unspecified) maps to 1, and 255 is
     * handled separately as an explicit ratio.
     */
    public final static float[] aspectRatios = {1f, 1f, 1.0909091f, 0.90909094f, 1.4545455f, 1.2121212f, 2.1818182f, 1.8181819f, 2.909091f, 2.4242425f, 1.6363636f, 1.3636364f, 1.939394f, 1.6161616f, 1.3333334f, 1.5f, 2f};

    /**
     * offset must point at the NAL header byte and limit is the exclusive end index.
     */
    public static SpsInfo parse(byte[] nalData, int offset, int limit) {
        BitReader reader = new BitReader(nalData, offset, limit);
        // skip the NAL unit header byte
        reader.skipBits(8);
        int profileIdc = reader.readBits(8);
        int constraintSetFlags = reader.readBits(8);
        int levelIdc = reader.readBits(8);

        int seqParameterSetId = reader.readUnsignedExpGolomb();
        int chromaFormatIdc = 1; // Default is 4:2:0
        boolean separateColorPlaneFlag = false;
        // Only these high profiles code chroma format, bit depth and scaling matrices; all others
        // keep 4:2:0.
        if (profileIdc == 100 || profileIdc == 110 || profileIdc == 122 || profileIdc == 244 || profileIdc == 44
                || profileIdc == 83 || profileIdc == 86 || profileIdc == 118 || profileIdc == 128 || profileIdc == 138) {
            chromaFormatIdc = reader.readUnsignedExpGolomb();
            if (chromaFormatIdc == 3) {
                separateColorPlaneFlag = reader.readBoolean();
            }
            reader.readUnsignedExpGolomb(); // bit_depth_luma_minus8
            reader.readUnsignedExpGolomb(); // bit_depth_chroma_minus8
            reader.skipBit(); // qpprime_y_zero_transform_bypass_flag
            boolean seqScalingMatrixPresentFlag = reader.readBoolean();
            if (seqScalingMatrixPresentFlag) {
                // 4:4:4 chroma carries 12 lists instead of 8; the first 6 have 16 entries (4x4)
                // and the rest 64 (8x8).
                int scalingListCount = (chromaFormatIdc != 3) ? 8 : 12;
                for (int i = 0; i < scalingListCount; i++) {
                    boolean seqScalingListPresentFlag = reader.readBoolean();
                    if (seqScalingListPresentFlag) {
                        skipScalingList(reader, i < 6 ? 16 : 64);
                    }
                }
            }
        }
        // log2_max_frame_num_minus4
        int log2MaxFrameNumMinus4 = reader.readUnsignedExpGolomb();
        int log2MaxFrameNum = log2MaxFrameNumMinus4 + 4;

        // Type 2 codes no extra fields, so nothing is read for it.
        int picOrderCntType = reader.readUnsignedExpGolomb();
        int log2MaxPicOrderCntLsb = 0;
        boolean deltaPicOrderAlwaysZeroFlag = false;
        if (picOrderCntType == 0) {
            int log2_max_pic_order_cnt_lsb_minus4 = reader.readUnsignedExpGolomb();
            log2MaxPicOrderCntLsb = log2_max_pic_order_cnt_lsb_minus4 + 4;
        } else if (picOrderCntType == 1) {
            deltaPicOrderAlwaysZeroFlag = reader.readBoolean();
            reader.readSignedExpGolomb(); // offset_for_non_ref_pic
            reader.readSignedExpGolomb(); // offset_for_top_to_bottom_field
            long numRefFramesInPicOrderCntCycle = reader.readUnsignedExpGolomb();
            // offset_for_ref_frame[i]
            for (int i = 0; i < numRefFramesInPicOrderCntCycle; i++) {
                reader.readUnsignedExpGolomb();
            }
        }
        reader.readUnsignedExpGolomb(); // max_num_ref_frames
        reader.skipBit();// gaps_in_frame_num_value_allowed_flag

        // Both are coded minus one, so 1 is added.
        int picWidthInMbs = reader.readUnsignedExpGolomb() + 1;
        int picHeightInMapUnits = reader.readUnsignedExpGolomb() + 1;
        boolean frameMbsOnly = reader.readBoolean();
        // Without frame_mbs_only, a map unit is a field pair, so the height doubles; for example
        // 34 map units give 68 macroblocks, which is 1088 pixels.
        int frameHeightInMbs = (2 - (frameMbsOnly ? 1 : 0)) * picHeightInMapUnits;
        if (!frameMbsOnly) {
            reader.skipBit(); // mb_adaptive_frame_field_flag
        }
        reader.skipBit(); // direct_8x8_inference_flag
        boolean frameCroppingFlag = reader.readBoolean();

        // Macroblocks are 16 pixels square. For example, a coded width of 119 gives 120 * 16 = 1920.
        int frameWidth = picWidthInMbs * 16;
        int frameHeight = frameHeightInMbs * 16;
        if (frameCroppingFlag) {
            int frameCropLeftOffset = reader.readUnsignedExpGolomb();
            int frameCropRightOffset = reader.readUnsignedExpGolomb();
            int frameCropTopOffset = reader.readUnsignedExpGolomb();
            int frameCropBottomOffset = reader.readUnsignedExpGolomb();
            int cropUnitX, cropUnitY;
            // Crop offsets count chroma sample units. For example, 4:2:0 with frame_mbs_only and a
            // bottom offset of 4 gives cropUnitY 2, so 1088 - 8 = 1080.
            if (chromaFormatIdc == 0) {
                cropUnitX = 1;
                cropUnitY = 2 - (frameMbsOnly ? 1 : 0);
            } else {
                int subWidthC = (chromaFormatIdc == 3) ? 1 : 2;
                int subHeightC = (chromaFormatIdc == 1) ? 2 : 1;
                cropUnitX = subWidthC;
                cropUnitY = subHeightC * (2 - (frameMbsOnly ? 1 : 0));
            }
            frameWidth -= (frameCropLeftOffset + frameCropRightOffset) * cropUnitX;
            frameHeight -= (frameCropTopOffset + frameCropBottomOffset) * cropUnitY;
        }

        float pixelWidthHeightRatio = 1F;
        boolean vuiParametersPresentFlag = reader.readBoolean();
        if (vuiParametersPresentFlag) {
            // aspect_ratio_info_present_flag
            if (reader.readBoolean()) {
                int aspectRatioIdc = reader.readBits(8);
                // An explicit ratio is two 16-bit values; a zero in either keeps the ratio at 1.
                if (aspectRatioIdc == 0xFF /* Extended_SAR */) {
                    int sarWidth = reader.readBits(16);
                    int sarHeight = reader.readBits(16);
                    if (sarWidth != 0 && sarHeight != 0) {
                        pixelWidthHeightRatio = (float) sarWidth / sarHeight;
                    }
                } else if (aspectRatioIdc < aspectRatios.length) {
                    pixelWidthHeightRatio = aspectRatios[aspectRatioIdc];
                } else {
                    // Out-of-range values keep the ratio at 1 and only log.
                    Log.w("NalUnitUtil", "Unexpected aspect_ratio_idc value: " + aspectRatioIdc);
                }
            }
        }
        // Parsing stops here; the rest of the VUI is never read.
        return new SpsInfo(profileIdc, constraintSetFlags, levelIdc, seqParameterSetId,
                frameWidth, frameHeight, pixelWidthHeightRatio, separateColorPlaneFlag,
                frameMbsOnly, log2MaxFrameNum, picOrderCntType, log2MaxPicOrderCntLsb,
                deltaPicOrderAlwaysZeroFlag);
    }

    /**
     * Consumes one scaling list without keeping it. Deltas are read until nextScale reaches 0,
     * after which the remaining entries read no bits. Adding 256 keeps the modulo non-negative,
     * for example lastScale 8 and delta -10 give 254.
     */
    private static void skipScalingList(BitReader reader, int size) {
        int lastScale = 8;
        int nextScale = 8;
        for (int i = 0; i < size; i++) {
            if (nextScale != 0) {
                int deltaScale = reader.readSignedExpGolomb();
                nextScale = (lastScale + deltaScale + 256) % 256;
            }
            lastScale = (nextScale == 0) ? lastScale : nextScale;
        }
    }

    /**
     * Only width and height are stored; the other constructor arguments are not kept.
     */
    public final static class SpsInfo {
        public final int width;
        public final int height;

        public SpsInfo(int profileIdc, int constraintSetFlags, int levelIdc, int seqParameterSetId,
                       int width, int height, float pixelWidthHeightRatio, boolean separateColorPlaneFlag,
                       boolean frameMbsOnlyFlag, int log2MaxFrameNumMinus4, int picOrderCntType,
                       int log2MaxPicOrderCntLsbMinus4, boolean deltaPicOrderAlwaysZeroFlag) {
            this.width = width;
            this.height = height;
        }
    }
}
