/*
 * The adapter ignores the page ranges and cancellation signal it receives and writes one blank
 * page, while the platform adapter writes the rendered content.
 */
package stubs;

import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.webkit.WebView;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the WebView renderer, which Robolectric lacks: loaded HTML finishes loading at
 * once, and the print adapter lays the page out as one page of the chosen paper, written empty.
 */
@Implements(WebView.class)
public class ShadowRenderingWebView extends ShadowWebView {
  @RealObject private WebView view;

  @Implementation @Override
  protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
    super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    new Handler(Looper.getMainLooper()).post(() -> getWebViewClient().onPageFinished(view, historyUrl));
  }

  @Implementation protected PrintDocumentAdapter createPrintDocumentAdapter(String name) {
    return new PrintDocumentAdapter() {
      private PrintAttributes.MediaSize size;

      @Override public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancel,
                                     LayoutResultCallback callback, Bundle extras) {
        size = newAttributes.getMediaSize() == null ? PrintAttributes.MediaSize.ISO_A4 : newAttributes.getMediaSize();
        // The page count is fixed at 1 whatever the HTML holds, where the real adapter counts the
        // laid-out pages.
        callback.onLayoutFinished(new PrintDocumentInfo.Builder(name).setPageCount(1).build(), true);
      }

      @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal cancel,
                                    WriteResultCallback callback) {
        PdfDocument pdf = new PdfDocument();
        try (FileOutputStream out = new FileOutputStream(destination.getFileDescriptor())) {
          pdf.finishPage(pdf.startPage(new PdfDocument.PageInfo.Builder(
              size.getWidthMils() * 72 / 1000, size.getHeightMils() * 72 / 1000, 1).create()));
          pdf.writeTo(out);
          callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
        } catch (IOException error) {
          callback.onWriteFailed(error.getMessage());
        } finally {
          pdf.close();
        }
      }
    };
  }
}
