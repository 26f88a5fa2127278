package com.evrino.rollereye.tensorflow.env;

import android.graphics.Matrix;

/**
 * Image helpers for the detector: YUV → ARGB conversion of decoded video frames and the matrix
 * that maps one image size (and rotation) onto another.
 */
public class ImageUtils {

    /**
     * Largest channel value of the fixed-point conversion (18 bits: 8 bits of value and 10 bits
     * of fraction), which is (2^18 − 1).
     */
    static final int kMaxChannelValue = 262143;

    private ImageUtils() {
    }

    /**
     * Converts a YUV 4:2:0 image (BT.601, video range) into ARGB_8888 pixels.
     * <p>
     * The chroma planes are subsampled 2×2. For planar I420 pass uvRowStride = width / 2 and
     * uvPixelStride = 1; for interleaved chroma pass the interleaved row stride and 2.
     *
     * @param yData         luma plane
     * @param uData         U (Cb) plane
     * @param vData         V (Cr) plane
     * @param width         image width in pixels
     * @param height        image height in pixels
     * @param yRowStride    bytes per luma row
     * @param uvRowStride   bytes per chroma row
     * @param uvPixelStride bytes between two chroma samples of one row
     * @param out           receives width × height pixels, row by row
     */
    public static void convertYUV420ToARGB8888(
            byte[] yData,
            byte[] uData,
            byte[] vData,
            int width,
            int height,
            int yRowStride,
            int uvRowStride,
            int uvPixelStride,
            int[] out) {
        int outIndex = 0;
        for (int j = 0; j < height; j++) {
            final int pY = yRowStride * j;
            final int pUV = uvRowStride * (j >> 1);
            for (int i = 0; i < width; i++) {
                final int uvOffset = pUV + (i >> 1) * uvPixelStride;
                out[outIndex++] = YUV2RGB(0xff & yData[pY + i], 0xff & uData[uvOffset], 0xff & vData[uvOffset]);
            }
        }
    }

    /**
     * One pixel of the integer BT.601 conversion, with coefficients scaled by 1024:
     * R = 1.164(Y−16) + 1.596(V−128), G = 1.164(Y−16) − 0.813(V−128) − 0.391(U−128),
     * B = 1.164(Y−16) + 2.018(U−128).
     */
    private static int YUV2RGB(int y, int u, int v) {
        y = (y - 16) < 0 ? 0 : (y - 16);
        u -= 128;
        v -= 128;

        final int y1192 = 1192 * y;
        int r = (y1192 + 1634 * v);
        int g = (y1192 - 833 * v - 400 * u);
        int b = (y1192 + 2066 * u);

        r = r > kMaxChannelValue ? kMaxChannelValue : (r < 0 ? 0 : r);
        g = g > kMaxChannelValue ? kMaxChannelValue : (g < 0 ? 0 : g);
        b = b > kMaxChannelValue ? kMaxChannelValue : (b < 0 ? 0 : b);

        // Each channel has 10 fraction bits; shift its top 8 value bits into place.
        return 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
    }

    /**
     * Returns a matrix that maps an image of srcWidth × srcHeight, rotated by applyRotation
     * degrees around its centre, onto dstWidth × dstHeight.
     *
     * @param applyRotation       rotation in degrees, a multiple of 90
     * @param maintainAspectRatio true: scale both axes by the same factor, the larger of the two,
     *                            so the destination is filled and part of the image falls outside
     *                            it (around both edges when rotating, since the image is then
     *                            centred; past the right or bottom edge otherwise);
     *                            false: stretch each axis to fit exactly
     */
    public static Matrix getTransformationMatrix(
            final int srcWidth,
            final int srcHeight,
            final int dstWidth,
            final int dstHeight,
            final int applyRotation,
            final boolean maintainAspectRatio) {
        if (applyRotation % 90 != 0) {
            throw new IllegalArgumentException("Rotation of " + applyRotation + " % 90 != 0");
        }
        final Matrix matrix = new Matrix();

        if (applyRotation != 0) {
            // Rotate around the centre of the source.
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f);
            matrix.postRotate(applyRotation);
        }

        // After a rotation by 90 or 270 degrees width and height swap.
        final boolean transpose = (Math.abs(applyRotation) + 90) % 180 == 0;
        final int inWidth = transpose ? srcHeight : srcWidth;
        final int inHeight = transpose ? srcWidth : srcHeight;

        if (inWidth != dstWidth || inHeight != dstHeight) {
            final float scaleFactorX = dstWidth / (float) inWidth;
            final float scaleFactorY = dstHeight / (float) inHeight;
            if (maintainAspectRatio) {
                final float scaleFactor = Math.max(scaleFactorX, scaleFactorY);
                matrix.postScale(scaleFactor, scaleFactor);
            } else {
                matrix.postScale(scaleFactorX, scaleFactorY);
            }
        }

        if (applyRotation != 0) {
            // Move the centre back, now to the centre of the destination.
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f);
        }
        return matrix;
    }
}
