/*
 * Stand-in for the net.posprinter printer SDK, which no registry serves: only the members this
 * project calls or overrides, written from those calls.
 */
package net.posprinter.model;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import net.posprinter.IDeviceConnection;

/**
 * A text table: each column is widths[i] characters wide, aligned by alignments[i] (0 left,
 * 1 centre, 2 right). A cell longer than its column folds onto the lines below.
 */
public class PTable {
    private final String[] headers;
    private final Integer[] widths;
    private final Integer[] alignments;
    private final List<String[]> rows = new ArrayList<>();

    public PTable(String[] headers, Integer[] widths, Integer[] alignments) {
        this.headers = headers;
        this.widths = widths;
        this.alignments = alignments;
    }

    public PTable addRow(String... cells) {
        rows.add(cells);
        return this;
    }

    /** Sends the header and then each row, encoded in charsetName, in one write. */
    public void print(IDeviceConnection connection, String charsetName) {
        StringBuilder text = new StringBuilder();
        layout(headers, text);
        for (String[] row : rows) layout(row, text);
        connection.sendData(text.toString().getBytes(Charset.forName(charsetName)));
    }

    private void layout(String[] cells, StringBuilder text) {
        int lines = 1;
        for (int c = 0; c < widths.length; c++) {
            int length = c < cells.length && cells[c] != null ? cells[c].length() : 0;
            lines = Math.max(lines, (length + widths[c] - 1) / widths[c]);
        }
        for (int line = 0; line < lines; line++) {
            for (int c = 0; c < widths.length; c++) {
                String cell = c < cells.length && cells[c] != null ? cells[c] : "";
                int width = widths[c], from = Math.min(cell.length(), line * width);
                String part = cell.substring(from, Math.min(cell.length(), from + width));
                int pad = width - part.length();
                int left = alignments[c] == 2 ? pad : alignments[c] == 1 ? pad / 2 : 0;
                text.append(" ".repeat(left)).append(part).append(" ".repeat(pad - left));
            }
            text.append('\n');
        }
    }
}
