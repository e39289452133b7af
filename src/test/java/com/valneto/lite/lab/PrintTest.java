/*
 * Drives each print path of the bridge from the page's side and checks what reaches the print
 * spooler, the picked document, the Bluetooth socket or the USB endpoints. The static helpers
 * build ticket and label models the way the page sends them, with generated PNG images.
 * drainWorker and event from BridgeTest wait for the asynchronous paths; USB status replies are
 * queued with ShadowUsbTransfers.feed before the call that reads them. The last two tests cover
 * model rejection and the byte rules of LabelPrint, QlRaster and ThermalStream.
 */
package com.valneto.lite.lab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.Manifest.permission;
import android.net.Uri;
import android.util.Base64;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;

import stubs.ShadowPrintSpooler;
import stubs.ShadowUsbTransfers;

public class PrintTest extends BridgeTest {
  /**
   * Row 0 is a heading and rows 1 to rows - 1 are products, except that row rows / 2 is an empty
   * QR row; ticket(120) puts the QR at row 60.
   */
  static JSONObject ticket(int rows) throws Exception {
    JSONArray lines = new JSONArray().put(new JSONObject().put("text", "RestoPV").put("kind", "heading"));
    for (int i = 1; i < rows; i++) lines.put(new JSONObject().put("text", i == rows / 2 ? "" : "Producto " + i + " $10.00").put("kind", i == rows / 2 ? "qr" : "normal"));
    JSONArray matrix = new JSONArray();
    // A 21 × 21 matrix whose rows alternate between two patterns.
    for (int y = 0; y < 21; y++) matrix.put(y % 2 == 0 ? "101010101010101010101" : "010101010101010101010");
    return new JSONObject().put("kind", "ticket").put("width", 58).put("title", "Venta 1").put("rows", lines)
        .put("qr", new JSONObject().put("matrix", matrix));
  }

  static String png(int width, int height) throws Exception {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    // Marks every third column with one black pixel at y = x % height, so the image is never
    // blank.
    for (int x = 0; x < width; x += 3) image.setRGB(x, x % height, 0xff000000);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, "png", out);
    return "data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(out.toByteArray());
  }

  static JSONObject labels(int height) throws Exception {
    // Two images, the second with two copies, so a label job yields three printed pages.
    return new JSONObject().put("kind", "labels").put("width", 62).put("media", "die29").put("length", 29)
        .put("images", new JSONArray().put(new JSONObject().put("image", png(696, height)).put("copies", 1))
            .put(new JSONObject().put("image", png(696, height)).put("copies", 2)));
  }

  static int pdfPages(byte[] pdf) {
    String text = new String(pdf, StandardCharsets.ISO_8859_1);
    assertTrue(text.startsWith("%PDF-"));
    // The greedy leading .* makes the regex take the last /Count in the file; with no /Count,
    // parseInt gets the whole text and throws.
    return Integer.parseInt(text.replaceAll("(?s).*/Count (\\d+).*", "$1"));
  }

  @Test public void pdfTicketGoesToThePrintManager() throws Exception {
    ok("print.pdf", new JSONObject().put("model", ticket(120)));
    drainWorker();
    ShadowPrintSpooler.Job job = ShadowPrintSpooler.JOBS.get(0);
    assertEquals("RestoPV · Venta 1", job.name);
    assertEquals("written", job.outcome);
    // A 120-row ticket fills two pages, in both the print info and the written PDF.
    assertEquals(2, job.info.getPageCount());
    assertEquals(2, pdfPages(Files.readAllBytes(job.output.toPath())));
  }

  byte[] save(JSONObject model) throws Exception {
    ok("print.save", new JSONObject().put("model", model));
    // The picker must be opened as a PDF document request before any result is fed back.
    Intent pick = shadowOf(app).getNextStartedActivity();
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
    assertEquals("application/pdf", pick.getType());
    Uri document = Uri.parse("content://documents/" + UUID.randomUUID());
    ByteArrayOutputStream written = new ByteArrayOutputStream();
    // Bytes written to the picked URI land in written, so the test reads what the worker saved.
    shadowOf(app.getContentResolver()).registerOutputStream(document, written);
    shadowOf(app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(document));
    drainWorker();
    // The saved flag is checked only after drainWorker has run the queued save.
    assertTrue(event("print").getBoolean("saved"));
    return written.toByteArray();
  }

  @Test public void saveWritesReportsAndLabelsToThePickedDocument() throws Exception {
    // A 20-row report fits on one page; a label job gets one page per copy, 1 + 2 = 3.
    assertEquals(1, pdfPages(save(ticket(20).put("kind", "report"))));
    assertEquals("one page per copy", 3, pdfPages(save(labels(271))));
  }

  @Test public void htmlDocumentAsksForTheQrSheet() throws Exception {
    ok("print.document", new JSONObject().put("html", "<html><body data-paper=\"58\" data-height=\"100\"><p>Menú</p></body></html>"));
    assertEquals("{\"printed\":true,\"message\":\"\"}", event("print").toString());
    ShadowPrintSpooler.Job job = ShadowPrintSpooler.JOBS.get(0);
    // 58 mm and 100 mm become 2284 and 3938 mils; 58 / 25.4 × 1000 is about 2283.5, so the
    // conversion rounds up.
    assertEquals(2284, job.attributes.getMediaSize().getWidthMils());
    assertEquals(3938, job.attributes.getMediaSize().getHeightMils());
    assertEquals("written", job.outcome);
  }

  @Test public void thermalBytesGoToTheBondedPrinter() throws Exception {
    shadowOf(app.getApplication()).grantPermissions(permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    shadowOf(adapter).setBondedDevices(Set.of(printer));
    byte[] data = new byte[600];
    Arrays.fill(data, (byte) 'A');
    // An address that no paired device has fails, even though Bluetooth is on and permitted.
    assertFalse(call("print.thermal", new JSONObject().put("address", "00:11:22:33:44:66").put("data", "QQ==").put("feedLines", 8)).getBoolean("ok"));

    ok("print.thermal", new JSONObject().put("address", "00:11:22:33:44:55").put("data", Base64.encodeToString(data, Base64.NO_WRAP))
        .put("feedLines", 8).put("cut", true));
    InputStream sink = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
    // Exactly 606 bytes are read: the 600 data bytes, then six bytes for the 8-line feed and the
    // cut.
    byte[] sent = sink.readNBytes(606);
    assertArrayEquals(data, Arrays.copyOf(sent, 600));
    assertArrayEquals(new byte[]{0x1b, 0x64, 8, 0x1d, 0x56, 1}, Arrays.copyOfRange(sent, 600, 606));
  }

  static byte[] status(int mediaType, int length) {
    byte[] status = new byte[32];
    status[0] = (byte) 0x80; status[1] = 0x20; status[2] = 'B'; status[3] = '4'; status[4] = '8';
    // Only the bytes that the tests vary are set; the two calls below pass different values for
    // bytes 11 and 17.
    status[10] = 0x3E; status[11] = (byte) mediaType; status[17] = (byte) length;
    return status;
  }

  @Test public void labelsGoToTheUsbPrinterAsRasterPages() throws Exception {
    UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    // One printer-class interface with a bulk OUT endpoint (0x02) and a bulk IN endpoint (0x81),
    // added with permission already granted.
    shadowOf(usb).addOrUpdateUsbDevice(usbDevice("QL-800", usbInterface(0, UsbConstants.USB_CLASS_PRINTER,
        new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0))), true);
    // One status for each of the three copies, since every copy reads one.
    for (int i = 0; i < 3; i++) ShadowUsbTransfers.feed(status(0x4B, 29));
    assertEquals(3, ok("print.labels", new JSONObject().put("job", labels(271))));

    byte[] sent = ShadowUsbTransfers.sent();
    // 400 + 6 + 13 + 19 = 438 bytes come before the first row, each of the 271 rows takes 93 bytes
    // (a 3-byte prefix and 90 raster bytes), and one closing byte follows.
    int page = 400 + 6 + 13 + 19 + 271 * 93 + 1;
    assertEquals(3 * page, sent.length);
    assertArrayEquals(new byte[]{0x1B, 0x40, 0x1B, 'i', 'a', 1}, Arrays.copyOfRange(sent, 400, 406));
    for (int row = 0; row < 271; row++) {
      int at = 438 + row * 93;
      assertArrayEquals(new byte[]{0x67, 0, 0x5A}, Arrays.copyOfRange(sent, at, at + 3));
    }
    assertEquals(0x1A, sent[page - 1]);

    // The next status reports other media, so the job fails with the roll-mismatch message.
    ShadowUsbTransfers.feed(status(0x4A, 0));
    assertEquals("El rollo instalado no coincide. Selecciona continuo o precortado 62x29/100 mm según tu rollo.",
        call("print.labels", new JSONObject().put("job", labels(271))).getString("error"));
    // A 100-row image does not fit the 29 mm die-cut roll, which these tests print at 271 rows.
    assertEquals("La imagen no coincide con el rollo.", call("print.labels", new JSONObject().put("job", labels(100))).getString("error"));
  }

  @Test public void modelsThatCannotPrint() throws Exception {
    assertEquals("Documento demasiado grande.", call("print.pdf", new JSONObject().put("model", ticket(1).put("rows", new JSONArray()))).getString("error"));
    assertEquals("Logo inválido.", call("print.pdf", new JSONObject().put("model", ticket(3).put("logo", "https://x/logo.png"))).getString("error"));
    assertEquals("Copias inválidas.", call("print.save", new JSONObject().put("model", labels(271).put("images", new JSONArray()
        .put(new JSONObject().put("image", "data:image/png;base64,AA==").put("copies", 0))))).getString("error"));
    assertEquals("Formato de rollo inválido.", call("print.save", new JSONObject().put("model", labels(271).put("length", 30))).getString("error"));
    // None of the rejected models opened the picker.
    assertEquals(null, shadowOf(app).getNextStartedActivity());
  }

  @Test public void rasterAndPrinterCommandRules() throws Exception {
    Bitmap row = Bitmap.createBitmap(696, 1, Bitmap.Config.ARGB_8888);
    row.eraseColor(Color.TRANSPARENT);
    row.setPixel(0, 0, Color.BLACK);
    row.setPixel(695, 0, Color.BLACK);
    row.setPixel(300, 0, Color.argb(40, 0, 0, 0));
    byte[] raster = LabelPrint.raster(row);
    byte[] expected = new byte[90];
    expected[88] = 0x10;
    expected[1] = 0x08;
    // Pixel 0 lands in byte 88 and pixel 695 in byte 1, so the row is mirrored; the alpha-40 pixel
    // at x = 300 sets no bit.
    assertArrayEquals("mirrored, faint pixels blank", expected, raster);

    assertEquals(520, LabelPrint.height(new JSONObject().put("width", 62).put("media", "continuous").put("length", 50)));
    // A 50 mm continuous label is 520 rows of 90 bytes; the bytes checked at 406 hold the media
    // and length settings.
    byte[] continuous = QlRaster.page(new byte[520 * 90], 520, 0);
    assertArrayEquals(new byte[]{0x1B, 'i', 'z', (byte) 0xCE, 0x0A, 0x3E, 0, 8, 2}, Arrays.copyOfRange(continuous, 406, 415));
    StoreTest.assertError("Medidas de etiqueta inválidas.", () -> QlRaster.page(new byte[270 * 90], 270, 0));

    ByteArrayOutputStream feed = new ByteArrayOutputStream();
    ThermalStream.finishMm(feed, 40, false);
    // 40 mm becomes 255 + 65 = 320 feed units, sent in two steps because one step takes at most
    // 255.
    assertArrayEquals(new byte[]{0x1b, 'J', (byte) 255, 0x1b, 'J', 65}, feed.toByteArray());
    // A 13-line feed is rejected.
    StoreTest.assertError("Avance final inválido.", () -> { ThermalStream.finish(feed, 13, true); return null; });
    assertEquals(30_000 + 40, ThermalStream.deadline(1));
  }
}
