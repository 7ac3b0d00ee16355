package com.zallador.xuebacamera.host;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A plain stand-in for the native side of PdfDocument, for the tests; it is not the app's code.
 * Robolectric has none, so every document counts as closed. This one keeps the document open
 * and writes a minimal valid PDF with one empty page per finished page, at its size; what was
 * drawn on a page is not rendered.
 */
@Implements(PdfDocument.class)
public class PdfDocumentStandIn {

    @RealObject
    private PdfDocument realDocument;

    @Implementation
    protected long nativeCreateDocument() {
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int pageWidth, int pageHeight,
                                          int contentLeft, int contentTop, int contentRight, int contentBottom) {
        // A canvas handle that Robolectric's graphics know, so the page's canvas can be released.
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ReflectionHelpers.ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeClose(long document) {
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<PdfDocument.PageInfo> pages = realDocument.getPages();
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(i + 3).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [ " + kids + "] /Count " + pages.size() + " >>");
        for (PdfDocument.PageInfo page : pages) {
            objects.add("<< /Type /Page /Parent 2 0 R /Resources << >> /MediaBox [0 0 "
                    + page.getPageWidth() + " " + page.getPageHeight() + "] >>");
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        write(pdf, "%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(pdf.size());
            write(pdf, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = pdf.size();
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            table.append(String.format("%010d 00000 n \n", offset));
        }
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(pdf, table.toString());
        pdf.writeTo(out);
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }
}
