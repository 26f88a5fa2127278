// Stand-in for the maker's libyuv wrapper (com.evrino.libyuv.YuvUtil, a native library that
// cannot be had), written for this project. Only the members the app calls are here; the pixel
// work is done in Java.
package com.evrino.libyuv;

/** I420 (Y plane, then U, then V; chroma planes at half width and half height) helpers. */
public final class YuvUtil {

    private YuvUtil() {
    }

    /**
     * Copies the dstWidth x dstHeight rectangle whose top-left corner is (left, top) out of the
     * srcWidth x srcHeight I420 picture src into dst (packed I420 of the crop size). Chroma planes
     * are (w+1)/2 x (h+1)/2; chroma is taken from (left/2, top/2).
     *
     * @return 0, or -1 when the rectangle is not inside the source or an array is too small
     * (dst is then left unchanged)
     */
    public static int CropYuvI420(byte[] src, int srcWidth, int srcHeight, byte[] dst,
                                  int dstWidth, int dstHeight, int left, int top) {
        if (src == null || dst == null || srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0
                || dstHeight <= 0 || left < 0 || top < 0
                || left + dstWidth > srcWidth || top + dstHeight > srcHeight) {
            return -1;
        }
        int srcChromaW = (srcWidth + 1) / 2;
        int srcChromaH = (srcHeight + 1) / 2;
        int dstChromaW = (dstWidth + 1) / 2;
        int dstChromaH = (dstHeight + 1) / 2;
        int srcLuma = srcWidth * srcHeight;
        int srcChroma = srcChromaW * srcChromaH;
        int dstLuma = dstWidth * dstHeight;
        int dstChroma = dstChromaW * dstChromaH;
        if (src.length < srcLuma + 2 * srcChroma || dst.length < dstLuma + 2 * dstChroma) {
            return -1;
        }
        copyPlane(src, 0, srcWidth, dst, 0, dstWidth, dstHeight, left, top);
        int cLeft = left / 2;
        int cTop = top / 2;
        // The chroma rectangle can reach one past the source plane when left/top are odd.
        int cWidth = Math.min(dstChromaW, srcChromaW - cLeft);
        int cHeight = Math.min(dstChromaH, srcChromaH - cTop);
        copyPlane(src, srcLuma, srcChromaW, dst, dstLuma, dstChromaW, cHeight, cLeft, cTop, cWidth);
        copyPlane(src, srcLuma + srcChroma, srcChromaW, dst, dstLuma + dstChroma, dstChromaW, cHeight,
                cLeft, cTop, cWidth);
        return 0;
    }

    private static void copyPlane(byte[] src, int srcOffset, int srcStride, byte[] dst, int dstOffset,
                                  int dstStride, int rows, int left, int top) {
        copyPlane(src, srcOffset, srcStride, dst, dstOffset, dstStride, rows, left, top, dstStride);
    }

    private static void copyPlane(byte[] src, int srcOffset, int srcStride, byte[] dst, int dstOffset,
                                  int dstStride, int rows, int left, int top, int width) {
        for (int row = 0; row < rows; row++) {
            System.arraycopy(src, srcOffset + (top + row) * srcStride + left,
                    dst, dstOffset + row * dstStride, width);
        }
    }
}
