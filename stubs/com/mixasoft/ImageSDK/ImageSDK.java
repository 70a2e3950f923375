/*
 * Stand-in for the maker's ImageSDK library, which is not served: a small working noise filter.
 * Denoise replaces each pixel by the mean of those of its 3x3 neighbours (itself included) whose
 * colour channels each lie within the given level of its own, so noise is smoothed while edges,
 * whose neighbours differ more, stay sharp. It works on the bitmap's own ARGB_8888 bytes, with the
 * three colour bytes first and alpha last in every pixel whatever their order, and writes them back
 * with copyPixelsFromBuffer, which also works on the immutable bitmaps BitmapFactory returns.
 */
package com.mixasoft.ImageSDK;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class ImageSDK {

    /** Only mode 0, the filter above, exists. */
    public void Denoise(Bitmap bitmap, int level, int mode) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        byte[] src = new byte[w * h * 4];
        bitmap.copyPixelsToBuffer(ByteBuffer.wrap(src));
        byte[] out = src.clone();
        int[] sum = new int[3];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = (y * w + x) * 4;
                int n = 0;
                sum[0] = sum[1] = sum[2] = 0;
                for (int ny = Math.max(0, y - 1); ny <= Math.min(h - 1, y + 1); ny++) {
                    for (int nx = Math.max(0, x - 1); nx <= Math.min(w - 1, x + 1); nx++) {
                        int p = (ny * w + nx) * 4;
                        if (near(src, p, c, level)) {
                            for (int k = 0; k < 3; k++)
                                sum[k] += src[p + k] & 0xFF;
                            n++;
                        }
                    }
                }
                for (int k = 0; k < 3; k++)
                    out[c + k] = (byte) ((sum[k] + n / 2) / n);
            }
        }
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(out));
    }

    private static boolean near(byte[] px, int p, int c, int level) {
        for (int k = 0; k < 3; k++)
            if (Math.abs((px[p + k] & 0xFF) - (px[c + k] & 0xFF)) > level)
                return false;
        return true;
    }
}
