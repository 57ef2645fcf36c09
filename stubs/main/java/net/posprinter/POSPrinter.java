/*
 * Stand-in for the net.posprinter printer SDK, which no registry serves: only the members this
 * project calls or overrides, written from those calls.
 */
package net.posprinter;

import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/** Writes ESC/POS commands to the connection as each call is made. */
public class POSPrinter {
    private static final byte ESC = 0x1B, GS = 0x1D, LF = 0x0A;

    private final IDeviceConnection connection;
    /** Text is encoded in the code page last selected on the printer. */
    private Charset charset = Charset.forName("Cp437");

    public POSPrinter(IDeviceConnection connection) {
        this.connection = connection;
    }

    /** ESC t n; page 22 is Arabic (PC864) on these printers, and the other pages are left as PC437. */
    public POSPrinter selectCodePage(int page) {
        charset = Charset.forName(page == 22 ? "Cp864" : "Cp437");
        return send(new byte[] {ESC, 't', (byte) page});
    }

    /** ESC @ */
    public POSPrinter initializePrinter() {
        return send(new byte[] {ESC, '@'});
    }

    /** ESC a n: 0 left, 1 centre, 2 right. */
    public POSPrinter setAlignment(int alignment) {
        return send(new byte[] {ESC, 'a', (byte) alignment});
    }

    /**
     * One line of text: attribute 1 is bold (ESC E), textSize n prints n + 1 times as wide and as
     * tall (GS !); both are reset after the line.
     */
    public POSPrinter printText(String text, int alignment, int attribute, int textSize) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int size = Math.max(0, Math.min(7, textSize));
        byte[] body = text.getBytes(charset);
        out.write(new byte[] {ESC, 'a', (byte) alignment, ESC, 'E', (byte) (attribute & 1),
                GS, '!', (byte) (size << 4 | size)}, 0, 9);
        out.write(body, 0, body.length);
        out.write(new byte[] {LF, ESC, 'E', 0, GS, '!', 0}, 0, 7);
        return send(out.toByteArray());
    }

    public POSPrinter feedLine() {
        return send(new byte[] {LF});
    }

    /** ESC d n */
    public POSPrinter feedLine(int lines) {
        return send(new byte[] {ESC, 'd', (byte) lines});
    }

    /** GS V 66 0: feed to the cutter and cut. */
    public POSPrinter cutPaper() {
        return send(new byte[] {GS, 'V', 66, 0});
    }

    /** GS v 0 raster image, scaled down to width dots when it is wider; 1 prints a dot. */
    public POSPrinter printBitmap(Bitmap bitmap, int alignment, int width) {
        Bitmap image = bitmap.getWidth() > width ? MonoRaster.scaled(bitmap, width) : bitmap;
        int bytesPerRow = (image.getWidth() + 7) / 8, height = image.getHeight();
        byte[] rows = MonoRaster.rows(image, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {ESC, 'a', (byte) alignment, GS, 'v', '0', 0,
                (byte) bytesPerRow, (byte) (bytesPerRow >> 8), (byte) height, (byte) (height >> 8)}, 0, 11);
        out.write(rows, 0, rows.length);
        return send(out.toByteArray());
    }

    private POSPrinter send(byte[] bytes) {
        connection.sendData(bytes);
        return this;
    }
}
