/*
 * Stand-in for the net.posprinter printer SDK, which no registry serves: only the members this
 * project calls or overrides, written from those calls.
 */
package net.posprinter;

import android.graphics.Bitmap;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes TSPL label commands, one line per call, to the connection as each call is made. Sizes
 * are in millimetres, positions in dots.
 */
public class TSPLPrinter {
    private final IDeviceConnection connection;

    public TSPLPrinter(IDeviceConnection connection) {
        this.connection = connection;
    }

    public TSPLPrinter sizeMm(double width, double height) {
        return command("SIZE " + mm(width) + " mm," + mm(height) + " mm");
    }

    public TSPLPrinter gapMm(double gap, double offset) {
        return command("GAP " + mm(gap) + " mm," + mm(offset) + " mm");
    }

    public TSPLPrinter density(int density) {
        return command("DENSITY " + density);
    }

    public TSPLPrinter direction(int direction) {
        return command("DIRECTION " + direction);
    }

    public TSPLPrinter reference(int x, int y) {
        return command("REFERENCE " + x + "," + y);
    }

    public TSPLPrinter cls() {
        return command("CLS");
    }

    /** Unrotated text in a built-in font, magnified xMul times across and yMul times down. */
    public TSPLPrinter text(int x, int y, String font, int xMul, int yMul, String content) {
        return command("TEXT " + x + "," + y + ",\"" + font + "\",0," + xMul + "," + yMul + ",\"" + content + "\"");
    }

    public TSPLPrinter barcode(int x, int y, String type, int height, int human, int rotation,
                               int narrow, int wide, String content) {
        return command("BARCODE " + x + "," + y + ",\"" + type + "\"," + height + "," + human + ","
                + rotation + "," + narrow + "," + wide + ",\"" + content + "\"");
    }

    /** The bitmap, scaled to width dots, in 1-bit rows where 0 prints a dot; mode 0 overwrites. */
    public TSPLPrinter bitmap(int x, int y, int mode, int width, Bitmap bitmap) {
        Bitmap image = MonoRaster.scaled(bitmap, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] head = ("BITMAP " + x + "," + y + "," + (image.getWidth() + 7) / 8 + ","
                + image.getHeight() + "," + mode + ",").getBytes(StandardCharsets.US_ASCII);
        out.write(head, 0, head.length);
        byte[] rows = MonoRaster.rows(image, false);
        out.write(rows, 0, rows.length);
        out.write('\r');
        out.write('\n');
        connection.sendData(out.toByteArray());
        return this;
    }

    public TSPLPrinter print(int copies) {
        return command("PRINT " + copies);
    }

    private TSPLPrinter command(String line) {
        connection.sendData((line + "\r\n").getBytes(StandardCharsets.UTF_8));
        return this;
    }

    private static String mm(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }
}
