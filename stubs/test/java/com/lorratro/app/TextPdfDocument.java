/*
 * Stand-in for Android's PDF document (android.graphics.pdf.PdfDocument), compiled with the tests.
 * Robolectric has no PDF renderer, so each page gets a canvas that keeps the text and lines drawn
 * on it, and writeTo writes them out as plain text, one page after another:
 * "page N" then "x,y text" for each text ("x,y *text" when bold) and "line x1,y1 x2,y2".
 */
package com.lorratro.app;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class TextPdfDocument {
    private final List<PdfDocument.Page> finished = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
            ClassParameter.from(Canvas.class, new TextCanvas()), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) { finished.add(page); }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        StringBuilder text = new StringBuilder();
        for (PdfDocument.Page page : finished) {
            text.append("page ").append(page.getInfo().getPageNumber()).append('\n');
            for (String line : ((TextCanvas) page.getCanvas()).drawn) text.append(line).append('\n');
        }
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    @Implementation
    protected void close() {}

    static final class TextCanvas extends Canvas {
        final List<String> drawn = new ArrayList<>();

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            boolean bold = paint.getTypeface() != null && paint.getTypeface().isBold();
            drawn.add((int) x + "," + (int) y + " " + (bold ? "*" : "") + text);
        }

        @Override
        public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
            drawn.add("line " + (int) startX + "," + (int) startY + " " + (int) stopX + "," + (int) stopY);
        }
    }
}
