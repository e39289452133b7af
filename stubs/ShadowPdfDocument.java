/*
 * None of these calls check their order or whether the document is still open, and close() frees
 * nothing, so later calls keep working; Android's PdfDocument throws IllegalStateException after
 * close or while a started page is unfinished.
 */
package stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the native PDF writer, which Robolectric lacks: pages are drawn on bitmaps, and the
 * document writes a plain PDF with one empty page of the given size for each finished page. What
 * was drawn is not rendered into the file.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  private final List<PdfDocument.PageInfo> pages = new ArrayList<>();

  @Implementation protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
    Canvas canvas = new Canvas(Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888));
    return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
        ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
  }

  @Implementation protected void finishPage(PdfDocument.Page page) {
    pages.add(page.getInfo());
  }

  @Implementation protected void writeTo(OutputStream out) throws java.io.IOException {
    ByteArrayOutputStream pdf = new ByteArrayOutputStream();
    List<Integer> offsets = new ArrayList<>();
    StringBuilder kids = new StringBuilder();
    for (int i = 0; i < pages.size(); i++) kids.append(i + 3).append(" 0 R ");
    write(pdf, "%PDF-1.4\n");
    offsets.add(pdf.size());
    write(pdf, "1 0 obj <</Type/Catalog/Pages 2 0 R>> endobj\n");
    offsets.add(pdf.size());
    write(pdf, "2 0 obj <</Type/Pages/Kids[" + kids + "]/Count " + pages.size() + ">> endobj\n");
    for (int i = 0; i < pages.size(); i++) {
      offsets.add(pdf.size());
      write(pdf, (i + 3) + " 0 obj <</Type/Page/Parent 2 0 R/MediaBox[0 0 " + pages.get(i).getPageWidth() + " "
          + pages.get(i).getPageHeight() + "]>> endobj\n");
    }
    int xref = pdf.size();
    write(pdf, "xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
    for (int offset : offsets) write(pdf, String.format("%010d 00000 n \n", offset));
    write(pdf, "trailer <</Size " + (offsets.size() + 1) + "/Root 1 0 R>>\nstartxref\n" + xref + "\n%%EOF\n");
    pdf.writeTo(out);
  }

  @Implementation protected void close() {}

  private static void write(ByteArrayOutputStream out, String text) {
    out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
  }
}
