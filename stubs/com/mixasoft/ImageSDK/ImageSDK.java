/*
 * Stand-in for the maker's ImageSDK library, which is not served: a small working noise filter.
 * Denoise replaces each pixel by the mean of those of its 3x3 neighbours (itself included) whose
 * red, green and blue each lie within the given level of its own, so noise is smoothed while
 * edges, whose neighbours differ more, stay sharp. The result is written back with
 * copyPixelsFromBuffer, which also works on the immutable bitmaps BitmapFactory returns.
 */
package com.mixasoft.ImageSDK;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class ImageSDK {

    /** Only mode 0, the filter above, exists. */
    public void Denoise(Bitmap bitmap, int level, int mode) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] src = new int[w * h];
        bitmap.getPixels(src, 0, w, 0, 0, w, h);
        // ARGB_8888 pixels lie in memory as R, G, B, A bytes.
        ByteBuffer out = ByteBuffer.allocate(w * h * 4);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = src[y * w + x];
                int r = 0, g = 0, b = 0, n = 0;
                for (int ny = Math.max(0, y - 1); ny <= Math.min(h - 1, y + 1); ny++) {
                    for (int nx = Math.max(0, x - 1); nx <= Math.min(w - 1, x + 1); nx++) {
                        int p = src[ny * w + nx];
                        if (near(p, c, 16, level) && near(p, c, 8, level) && near(p, c, 0, level)) {
                            r += (p >> 16) & 0xFF;
                            g += (p >> 8) & 0xFF;
                            b += p & 0xFF;
                            n++;
                        }
                    }
                }
                out.put((byte) ((r + n / 2) / n)).put((byte) ((g + n / 2) / n)).put((byte) ((b + n / 2) / n))
                        .put((byte) (c >>> 24));
            }
        }
        out.rewind();
        bitmap.copyPixelsFromBuffer(out);
    }

    private static boolean near(int p, int c, int shift, int level) {
        return Math.abs(((p >> shift) & 0xFF) - ((c >> shift) & 0xFF)) <= level;
    }
}
