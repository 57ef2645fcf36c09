/*
 * Stand-in for the net.posprinter printer SDK, which no registry serves: only the members this
 * project calls or overrides, written from those calls.
 */
package net.posprinter;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Packs a bitmap into rows of 1-bit dots, eight to a byte, most significant bit first. */
final class MonoRaster {
    private MonoRaster() {}

    /** Scales bitmap to width dots (keeping its aspect ratio) when it is not that wide already. */
    static Bitmap scaled(Bitmap bitmap, int width) {
        if (width <= 0 || bitmap.getWidth() == width) return bitmap;
        int height = Math.max(1, Math.round(bitmap.getHeight() * (float) width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** A dark, opaque pixel is a dot; its bit is set to dotBit and every other bit to the opposite. */
    static byte[] rows(Bitmap bitmap, boolean dotBit) {
        int w = bitmap.getWidth(), h = bitmap.getHeight(), bytesPerRow = (w + 7) / 8;
        byte[] out = new byte[bytesPerRow * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < bytesPerRow * 8; x++) {
                boolean dot = false;
                if (x < w) {
                    int p = bitmap.getPixel(x, y);
                    int lum = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
                    dot = Color.alpha(p) >= 128 && lum < 128;
                }
                if (dot == dotBit) out[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
            }
        }
        return out;
    }
}
