/*
 * Renders plain text into a paginated PDF and writes it to a content URI. write splits the text
 * into lines and picks a bold paint for lines starting with certain labels. It wraps each line to
 * the margin width through wrap and draws it, calling beginPage whenever the y cursor passes
 * BOTTOM. beginPage draws the fixed header, footer and page number. The document is closed in
 * every case, including when a write fails.
 */
package com.lorratro.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

final class DonationReceiptPdf {
    /**
     * Sizes are in PDF points (595 x 842 is A4). Body text runs from y 105 down to BOTTOM, which
     * keeps it above the footer rule at 795.
     */
    private static final int WIDTH = 595, HEIGHT = 842, MARGIN = 44, BOTTOM = 775;

    private DonationReceiptPdf() {}

    static void write(Context context, Uri uri, String text) throws IOException {
        Paint body = new Paint(Paint.ANTI_ALIAS_FLAG); body.setColor(Color.rgb(37, 32, 42)); body.setTextSize(11.5f);
        Paint bold = new Paint(body); bold.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        Paint small = new Paint(body); small.setColor(Color.rgb(97, 84, 107)); small.setTextSize(9.5f);
        PdfDocument document = new PdfDocument();
        try {
            int page = 1;
            PdfDocument.Page current = beginPage(document, page, bold, small);
            Canvas canvas = current.getCanvas();
            // The first baseline sits at 105, below the header rule that beginPage draws at 84.
            int y = 105;
            // The -1 limit keeps trailing empty strings, so trailing blank lines still add space,
            // and \r?\n accepts both kinds of line ending.
            for (String rawLine : text.split("\\r?\\n", -1)) {
                String line = rawLine.trim();
                // A blank line adds an 8-point gap rather than a full line height.
                if (line.isEmpty()) { y += 8; continue; }
                boolean heading = line.startsWith("JUSTIFICATIF") || line.startsWith("DÉTAIL") ||
                        line.startsWith("Association :") || line.startsWith("Total net");
                Paint paint = heading ? bold : body;
                for (String wrapped : wrap(line, paint, WIDTH - 2 * MARGIN)) {
                    // The overflow check runs before drawing, so a piece that lands exactly at 775
                    // is still drawn on the current page. The new page restarts at 105.
                    if (y > BOTTOM) {
                        document.finishPage(current);
                        // Output is capped at 100 pages: asking for page 101 aborts with an
                        // IOException, and the finally block still closes the document.
                        if (++page > 100) throw new IOException("Document trop long");
                        current = beginPage(document, page, bold, small);
                        canvas = current.getCanvas();
                        y = 105;
                    }
                    canvas.drawText(wrapped, MARGIN, y, paint);
                    y += heading ? 19 : 16;
                }
            }
            // The last page must be finished before writeTo, which rejects a document with an
            // unfinished page.
            document.finishPage(current);
            try (OutputStream stream = context.getContentResolver().openOutputStream(uri)) {
                // openOutputStream can return null, and that case is turned into an IOException.
                if (stream == null) throw new IOException("Destination indisponible");
                document.writeTo(stream);
            }
        } finally {
            document.close();
        }
    }

    /**
     * Starts page number and draws the title, subtitle and rule at 84, then the footer rule at 795
     * with the disclaimer and page label at 812. The caller draws the body between them and must
     * finish the page.
     */
    private static PdfDocument.Page beginPage(PdfDocument document, int number, Paint bold, Paint small) {
        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(WIDTH, HEIGHT, number).create());
        Canvas canvas = page.getCanvas();
        Paint title = new Paint(bold); title.setColor(Color.rgb(81, 50, 105)); title.setTextSize(20f);
        canvas.drawText("DÉCLIC", MARGIN, 54, title);
        canvas.drawText("Relevé de dons simulés", MARGIN, 75, small);
        Paint line = new Paint(title); line.setStrokeWidth(1.5f);
        canvas.drawLine(MARGIN, 84, WIDTH - MARGIN, 84, line);
        canvas.drawLine(MARGIN, 795, WIDTH - MARGIN, 795, line);
        canvas.drawText("Simulation - aucun versement certifié, sans valeur fiscale", MARGIN, 812, small);
        canvas.drawText("Page " + number, WIDTH - MARGIN - 40, 812, small);
        return page;
    }

    /**
     * Greedy word wrap: breakText counts how many characters fit in maxWidth, and the line is cut
     * at the last space at or before that count. If that space is in the first half, or there is
     * none, the line is cut mid-word at the count. For example, if 60 characters fit and the last
     * space is at 20, then 20 ≤ 30, so the cut falls at 60.
     */
    private static List<String> wrap(String text, Paint paint, int maxWidth) {
        List<String> lines = new ArrayList<>();
        String rest = text;
        while (!rest.isEmpty()) {
            // Math.max forces at least one character per line, so a glyph wider than maxWidth
            // cannot cause an endless loop.
            int count = Math.max(1, paint.breakText(rest, true, maxWidth, null));
            if (count >= rest.length()) { lines.add(rest); break; }
            int space = rest.lastIndexOf(' ', count);
            if (space <= count / 2) space = count;
            lines.add(rest.substring(0, space).trim());
            // Trimming drops the space at the cut, so the next line does not start with a blank.
            rest = rest.substring(space).trim();
        }
        return lines;
    }
}
