/*
 * Renders an HTML document in an off-screen WebView and hands it to the platform print dialog,
 * reporting outcomes through Result. open locks down the WebView, loads the markup and arms a
 * 20-second timeout. The page-finished callback posts start on the main-thread handler, and start
 * wraps the WebView's print adapter and submits the job. The started and finished flags are shared
 * by all these callbacks so that only one print job is posted and nothing touches the WebView
 * after teardown. close is where teardown happens, reached from fail, from start and from the
 * adapter's onFinish.
 */
package com.valneto.lite.lab;

import android.app.Activity;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Prints an HTML document through Android's platform print service. */
final class DocumentPrint {
    /**
     * Failures carry printed false and a user-facing message; close reports true with an empty
     * message the first time it runs.
     */
    interface Result {
        void report(boolean printed, String message);
    }

    private final Activity activity;
    private final Result result;
    private final Handler timer = new Handler(Looper.getMainLooper());
    private WebView view;
    /**
     * Set by open only for 100 mm QR sheets; null leaves the print dialog's default media.
     */
    private PrintAttributes.MediaSize thermalPaper;
    private boolean started = false;
    /**
     * started is set once a print start has been posted; finished is set by close and turns later
     * callbacks into no-ops or failures.
     */
    private boolean finished = false;

    DocumentPrint(Activity activity, Result result) { this.activity = activity; this.result = result; }

    void open(String html) {
        try {
            // Only data-paper of exactly 58 or 80 matches; with data-height="100" it builds a
            // custom size, e.g. 58 gives ceil(58000 / 25.4) = 2284 mils wide and 80 gives 3150,
            // both ceil(100000 / 25.4) = 3938 mils tall.
            Matcher paper = Pattern.compile("data-paper=[\"'](58|80)[\"']").matcher(html);
            if (html.contains("data-height=\"100\"") && paper.find()) {
                // Media size is given in mils (thousandths of an inch); the QR sheet is 100 mm tall.
                thermalPaper = new PrintAttributes.MediaSize(
                        "RESTOPV_QR", "QR menú", (int) Math.ceil(Integer.parseInt(paper.group(1)) * 1000 / 25.4),
                        (int) Math.ceil(100000 / 25.4));
            }
            view = new WebView(activity);
            // Scripts, file and content URIs and network loads are all disabled, so only the
            // supplied markup and inline data render.
            view.getSettings().setJavaScriptEnabled(false);
            view.getSettings().setAllowFileAccess(false);
            view.getSettings().setAllowContentAccess(false);
            view.getSettings().setBlockNetworkLoads(true);
            view.setWebViewClient(new WebViewClient() {
                @Override public WebResourceResponse shouldInterceptRequest(WebView page, WebResourceRequest request) {
                    // Returning null lets the main document and data: URIs load normally; every
                    // other subresource gets an empty text/plain body instead.
                    return request.isForMainFrame() || request.getUrl().getScheme().equals("data") ? null
                            : new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                // The started flag keeps a repeated page-finished callback from opening a second
                // print job. Posting runs start after this callback returns; it goes through the
                // main-thread handler because the WebView is never attached, and a detached view
                // holds its own posts until it is.
                @Override public void onPageFinished(WebView page, String url) {
                    if (started || finished) return;
                    started = true;
                    timer.post(DocumentPrint.this::start);
                }
                @Override public boolean onRenderProcessGone(WebView page, RenderProcessGoneDetail detail) {
                    fail("Android no pudo preparar el documento. Actualiza Android System WebView o utiliza Impresora térmica."); return true;
                }
            });
            // Fails the job if no page-finished callback has started printing within 20 seconds;
            // close cancels this by clearing the handler.
            timer.postDelayed(() -> { if (!started && !finished) fail("Android no pudo cargar el documento. Vuelve a abrirlo desde Ventas cobradas."); },
                    20_000);
            view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        } catch (RuntimeException error) { fail("No se pudo abrir la impresión: " + error.getMessage()); }
    }

    private void start() {
        // The activity may have closed while the start was queued; printing is then skipped and
        // the WebView torn down.
        if (finished || activity.isFinishing() || activity.isDestroyed()) { close(); return; }
        try {
            PrintManager manager = (PrintManager) activity.getSystemService(Activity.PRINT_SERVICE);
            if (manager == null) throw new IllegalStateException("Servicio de impresión no disponible.");
            PrintDocumentAdapter adapter = view.createPrintDocumentAdapter("Comprobante RestoPV");
            // Forwards each callback to the WebView adapter, but once close has run it fails
            // layout and write requests, since by then the WebView behind the adapter has been
            // destroyed.
            PrintDocumentAdapter wrapper = new PrintDocumentAdapter() {
                @Override public void onStart() {
                    try { adapter.onStart(); }
                    catch (RuntimeException error) { fail("El servicio de impresión no pudo iniciarse."); }
                }
                @Override public void onLayout(PrintAttributes previous, PrintAttributes next, CancellationSignal signal,
                        LayoutResultCallback callback, Bundle extras) {
                    if (finished) { callback.onLayoutFailed("Vuelve a abrir el ticket desde Historial."); return; }
                    // An exception from the WebView adapter becomes a layout failure for the print
                    // framework and a failure report for the caller.
                    try { adapter.onLayout(previous, next, signal, callback, extras); }
                    catch (RuntimeException error) { callback.onLayoutFailed("No se pudo preparar el ticket."); result.report(false, "No se pudo preparar el ticket. La venta no se vuelve a registrar."); }
                }
                @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination, CancellationSignal signal,
                        WriteResultCallback callback) {
                    if (finished) { callback.onWriteFailed("Vuelve a abrir el ticket desde Historial."); return; }
                    try { adapter.onWrite(pages, destination, signal, callback); }
                    catch (RuntimeException error) { callback.onWriteFailed("No se pudo generar el documento."); result.report(false, "No se pudo generar el documento. Revisa el historial antes de reintentar."); }
                }
                @Override public void onFinish() {
                    // The finally block tears down the WebView when the print framework ends the
                    // job, even if the adapter's onFinish throws.
                    try { adapter.onFinish(); } catch (RuntimeException ignored) {} finally { close(); }
                }
            };
            PrintAttributes.Builder attributes = new PrintAttributes.Builder().setMinMargins(PrintAttributes.Margins.NO_MARGINS);
            if (thermalPaper != null) attributes.setMediaSize(thermalPaper);
            manager.print("RestoPV", wrapper, attributes.build());
        } catch (RuntimeException error) {
            fail("No se pudo abrir el servicio de impresión. Usa Impresora térmica o vuelve a intentarlo desde Historial.");
        }
    }

    private void fail(String message) { result.report(false, message); close(); }
    void close() {
        // Repeat calls return at once; removing all handler messages drops both the pending
        // timeout and any queued start.
        if (finished) return; finished = true; timer.removeCallbacksAndMessages(null);
        // A fresh client is installed before destroy so the old callbacks cannot run against the
        // dying view.
        if (view != null) { view.stopLoading(); view.setWebViewClient(new WebViewClient()); view.destroy(); view = null; }
        result.report(true, "");
    }
}
