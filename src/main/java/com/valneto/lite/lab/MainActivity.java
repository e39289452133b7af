/*
 * Hosts the web page in a WebView and answers its LiteNative calls: request parses the JSON body,
 * handle dispatches on the action name, and the outcome returns to the page as a JSON string. Work
 * that finishes later reports through event, which posts a window.onLiteEvent script to the UI
 * thread; incoming LAN requests reach the page the same way through NativeScripts.lanRequest.
 * Saving takes two steps: print.save stores a Saver in pendingSave and opens the document picker,
 * then onActivityResult runs that Saver on the single worker thread. scan, closeCamera and the
 * lifecycle callbacks share camera and preview.
 */
package com.valneto.lite.lab;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.zxing.ReaderException;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shows the page and answers its calls to the native helpers through the LiteNative bridge. */
public final class MainActivity extends Activity {
  /**
   * Writes one finished document into the stream of the place the user picked; print.save creates
   * it and onActivityResult runs it at most once.
   */
  interface Saver { void save(OutputStream output) throws Exception; }
  /**
   * Request code that ties the picker's result back to print.save; onActivityResult ignores every
   * other code.
   */
  private static final int SAVE_PDF = 301;
  /**
   * Action of the broadcast that UsbManager sends back after the permission dialog; setPackage
   * keeps it inside this app.
   */
  private static final String LABEL_USB = "com.valneto.lite.lab.LABEL_USB";
  WebView web;
  LocalStore store;
  AppUpdates updates;
  LanTransport lan;
  LanDiscovery discovery;
  ScaleBridge scale;
  ExecutorService worker;
  /**
   * Holds at most one waiting save, so a second print.save before the picker returns replaces the
   * first.
   */
  private Saver pendingSave;
  /**
   * Set only while a scan has the camera open; closeCamera releases it and sets it back to null.
   */
  Camera camera;
  private SurfaceView preview;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    web = new WebView(this);
    web.getSettings().setJavaScriptEnabled(true);
    // Only methods marked @JavascriptInterface are reachable from the page, so request is the
    // single entry point.
    web.addJavascriptInterface(this, "LiteNative");
    setContentView(web);
    store = new LocalStore(this);
    // Before an update the current workspace is copied to the vault. It locks the same monitor as
    // store.clear, so a clear and this snapshot never interleave.
    updates = new AppUpdates(this, () -> {
      synchronized (DeviceVault.class) { new DeviceVault(this).snapshot(store.read(), false); }
    });
    // evaluateJavascript must run on the WebView's thread, so each request from a companion is
    // posted to the UI thread.
    lan = new LanTransport((id, body) -> runOnUiThread(() -> web.evaluateJavascript(NativeScripts.lanRequest(id, body), null)));
    discovery = new LanDiscovery();
    scale = new ScaleBridge(this, (raw, error) -> event("scale", "raw", raw, "error", error));
    // One thread, so PDF rendering and document writes run in the order they were handed over and
    // never overlap.
    worker = Executors.newSingleThreadExecutor();
    BackupJob.schedule(this);
    web.loadUrl("file:///android_asset/index.html");
  }

  /** Answers {"ok":true,"result":…} or {"ok":false,"error":…}, with "code" for a LAN failure. */
  @JavascriptInterface public String request(String action, String body) {
    try {
      // A body that is not a JSON object throws here and comes back as ok:false with the parser's
      // message.
      Object result = handle(action, new JSONObject(body));
      // JSONObject.put with a Java null would drop the key, so a void action still answers with
      // "result":null.
      return new JSONObject().put("ok", true).put("result", result == null ? JSONObject.NULL : result).toString();
    } catch (Exception error) {
      Map<String, Object> out = new LinkedHashMap<>();
      out.put("ok", false);
      out.put("error", error.getMessage() == null ? error.toString() : error.getMessage());
      // Only LAN failures carry a code; the page can branch on it without parsing the message.
      if (error instanceof LanTransport.Failure) out.put("code", ((LanTransport.Failure) error).code);
      return new JSONObject(out).toString();
    }
  }

  private Object handle(String action, JSONObject body) throws Exception {
    // "updates." is 8 characters, so "updates.x" reaches AppUpdates as "x" with the body
    // unchanged.
    if (action.startsWith("updates.")) return updates.request(action.substring(8), body);
    switch (action) {
      case "store.read": return store.read();
      case "store.commit": return store.commit(body.getInt("expectedRevision"), body.getString("data"));
      case "store.clear":
        // Holds the same lock as the pre-update snapshot, so the vault never copies a workspace
        // that is being cleared.
        synchronized (DeviceVault.class) {
          store.clearWorkspace(body.getInt("expectedRevision"), body.getString("businessId"), body.getString("branchId"));
        }
        return null;
      case "store.printState": store.printState(body.getString("id"), body.getString("state")); return null;
      case "lan.start": {
        // The listener starts first because discovery advertises the pin and port it returns;
        // putOpt leaves out name and until when the page did not send them.
        JSONObject started = lan.start();
        discovery.advertise(new JSONObject().put("pin", started.getString("pin")).put("port", started.getInt("port"))
            .putOpt("name", body.opt("name")).putOpt("until", body.opt("until")));
        return started;
      }
      case "lan.stop": discovery.stop(); lan.stop(); return null;
      case "lan.reply": lan.reply(body.getString("id"), body.getString("response")); return null;
      // optString gives an empty pin when none is sent; the tests show that such a query still
      // finds the principal.
      case "lan.discover": return LanDiscovery.discover(body.optString("pin"));
      // Blocks this bridge thread until the principal answers or the request fails.
      case "lan.request": return LanTransport.request(body.getJSONObject("invitation"), body.getJSONObject("payload"));
      case "pairing.scan": scan(); return null;
      case "print.document": {
        String html = body.getString("html");
        runOnUiThread(() -> new DocumentPrint(this, (printed, message) -> event("print", "printed", printed, "message", message)).open(html));
        return null;
      }
      case "print.pdf": {
        // Building PdfPrint here means that a model it rejects throws on the calling thread and
        // returns ok:false; only open is deferred to the UI thread.
        PdfPrint pdf = new PdfPrint(this, body.getJSONObject("model"), worker, message -> event("print", "error", message));
        runOnUiThread(pdf::open);
        return null;
      }
      case "print.save": {
        JSONObject model = body.getJSONObject("model");
        // The images are decoded once only to validate them, so a bad label model fails before the
        // picker opens and pendingSave stays untouched.
        if ("labels".equals(model.optString("kind"))) {
          LabelPrint.images(model);
          pendingSave = output -> LabelPrint.save(model, output);
        } else pendingSave = new PdfPrint(this, model, worker, message -> event("print", "error", message))::save;
        // The file name is the model's title plus ".pdf"; a model without a title gets the default
        // name.
        Intent pick = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("application/pdf").putExtra(Intent.EXTRA_TITLE, model.optString("title", "RestoPV") + ".pdf");
        runOnUiThread(() -> startActivityForResult(pick, SAVE_PDF));
        return null;
      }
      case "print.thermal": thermal(body); return null;
      case "print.labels": return labels(body.getJSONObject("job"));
      case "scale.choose": {
        String kind = body.getString("kind");
        runOnUiThread(() -> scale.choose(kind));
        return null;
      }
      case "scale.close": scale.close(); return null;
      default: throw new IllegalArgumentException("Acción nativa inválida.");
    }
  }

  /** Raises window.onLiteEvent(name, detail) in the page; detail is given as key, value pairs. */
  void event(String name, Object... pairs) {
    // Even indexes are keys and odd indexes their values, e.g. ("saved", true) gives
    // {"saved":true}; LinkedHashMap keeps the order in which they were given.
    Map<String, Object> detail = new LinkedHashMap<>();
    for (int i = 0; i < pairs.length; i += 2) detail.put((String) pairs[i], pairs[i + 1]);
    String script = NativeScripts.event(name, new JSONObject(detail).toString());
    runOnUiThread(() -> web.evaluateJavascript(script, null));
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != SAVE_PDF) return;
    // pendingSave is cleared before the checks, so a cancelled pick or a failed write leaves no
    // old saver behind.
    Saver saver = pendingSave;
    pendingSave = null;
    if (saver == null || resultCode != RESULT_OK || data == null || data.getData() == null) {
      event("print", "saved", false);
      return;
    }
    Uri target = data.getData();
    // The write is queued on the worker, behind any rendering that is already queued there.
    worker.execute(() -> {
      try (OutputStream output = getContentResolver().openOutputStream(target)) {
        saver.save(output);
        event("print", "saved", true);
      } catch (Exception error) {
        event("print", "saved", false, "error", error.getMessage());
      }
    });
  }

  private void thermal(JSONObject body) throws Exception {
    byte[] data = Base64.decode(body.getString("data"), Base64.DEFAULT);
    // From API 31 on, a Bluetooth connection needs BLUETOOTH_CONNECT; the dialog is requested
    // asynchronously and this call fails, so the page prints again once access is granted.
    if (Build.VERSION.SDK_INT >= 31 && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
      runOnUiThread(() -> requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 203));
      throw new IOException("Autoriza Bluetooth y vuelve a imprimir.");
    }
    BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
    if (adapter == null || !adapter.isEnabled()) throw new IOException("Enciende Bluetooth y empareja la impresora desde Android.");
    BluetoothDevice printer = null;
    // Only paired devices are searched; the address must match exactly.
    for (BluetoothDevice device : adapter.getBondedDevices()) if (device.getAddress().equals(body.getString("address"))) printer = device;
    if (printer == null) throw new IOException("La impresora no está emparejada con esta tablet.");
    BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(ScaleBridge.SPP);
    // Past the deadline the socket is closed, which ends a write that the printer stopped taking.
    Handler timer = new Handler(Looper.getMainLooper());
    Runnable expire = () -> { try { socket.close(); } catch (IOException ignored) {} };
    // The deadline grows with the job size; a one-byte job gets 30 040 ms.
    timer.postDelayed(expire, ThermalStream.deadline(data.length));
    try {
      socket.connect();
      OutputStream output = socket.getOutputStream();
      ThermalStream.write(output, data, Thread::sleep);
      // Without feedMm the call needs feedLines, and getInt throws when it is missing; cut
      // defaults to false.
      if (body.has("feedMm")) ThermalStream.finishMm(output, body.getInt("feedMm"), body.optBoolean("cut"));
      else ThermalStream.finish(output, body.getInt("feedLines"), body.optBoolean("cut"));
      output.flush();
    } finally {
      // The timer is removed before the close, so an expiry can never fire after the job has
      // finished.
      timer.removeCallbacks(expire);
      socket.close();
    }
  }

  private int labels(JSONObject job) throws Exception {
    // The images are decoded and checked before any USB work, so a bad job fails even when no
    // printer is attached.
    JSONArray images = LabelPrint.images(job);
    int height = LabelPrint.height(job), media = LabelPrint.media(job);
    UsbManager manager = (UsbManager) getSystemService(USB_SERVICE);
    // Only the first printer-class interface found is used; that iteration either returns a count
    // or throws.
    for (UsbDevice device : manager.getDeviceList().values()) for (int i = 0; i < device.getInterfaceCount(); i++) {
      UsbInterface printer = device.getInterface(i);
      if (printer.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER) continue;
      // Permission is granted asynchronously through the LABEL_USB broadcast, so this call fails
      // and the page retries.
      if (!manager.hasPermission(device)) {
        manager.requestPermission(device, PendingIntent.getBroadcast(this, 5, new Intent(LABEL_USB).setPackage(getPackageName()),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        throw new IOException("Autoriza la impresora USB y vuelve a imprimir.");
      }
      UsbEndpoint in = null, out = null;
      for (int e = 0; e < printer.getEndpointCount(); e++) {
        UsbEndpoint endpoint = printer.getEndpoint(e);
        if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
        // Only bulk endpoints count; any that is not IN is taken as OUT, and a later endpoint
        // replaces an earlier one of the same direction.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint; else out = endpoint;
      }
      UsbDeviceConnection connection = manager.openDevice(device);
      if (connection == null) throw new IOException("No se abrió la impresora USB.");
      try {
        // The true flag forces the claim even if a kernel driver holds the interface.
        if (in == null || out == null || !connection.claimInterface(printer, true)) throw new IOException("Interfaz USB no compatible.");
        int printed = 0;
        for (int index = 0; index < images.length(); index++) {
          JSONObject label = images.getJSONObject(index);
          Bitmap bitmap = LabelPrint.bitmap(label, height);
          byte[] page;
          // The bitmap is recycled even when rasterizing throws, so a failed label does not keep
          // its pixels in memory.
          try { page = QlRaster.page(LabelPrint.raster(bitmap), height, media); } finally { bitmap.recycle(); }
          // Each copy is sent as a whole page, then one status read follows; the tests' job of 1 +
          // 2 copies reads three statuses.
          for (int copy = 0; copy < label.getInt("copies"); copy++) {
            // Android before 9 moves at most 16384 bytes in one bulk transfer.
            for (int offset = 0; offset < page.length; offset += 16384) {
              // A 25 642-byte page goes out as 16 384 bytes, then 9 258.
              int size = Math.min(16384, page.length - offset);
              if (connection.bulkTransfer(out, page, offset, size, 30_000) != size) throw new IOException("La impresora no recibió la etiqueta.");
            }
            byte[] status = new byte[32];
            // bulkTransfer returns a negative number on failure, so Math.max turns a failed read
            // into an empty status for QlRaster.status to judge.
            int read = connection.bulkTransfer(in, status, status.length, 30_000);
            QlRaster.status(Arrays.copyOf(status, Math.max(0, read)), media);
            printed++;
          }
        }
        return printed;
      } finally {
        connection.close();
      }
    }
    throw new IOException("Conecta por USB la impresora de etiquetas Brother QL-800.");
  }

  private void scan() throws IOException {
    // Camera access is requested asynchronously and the page has to start the scan again.
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      runOnUiThread(() -> requestPermissions(new String[]{Manifest.permission.CAMERA}, 204));
      throw new IOException("Autoriza la cámara y vuelve a escanear el QR.");
    }
    runOnUiThread(() -> {
      // A scan that is already open is closed first, so repeated scans never hold two cameras.
      closeCamera();
      try {
        // Camera.open() opens the first back-facing camera and returns null when there is none.
        Camera opened = Camera.open();
        if (opened == null) throw new IOException("Esta tablet no tiene cámara trasera.");
        camera = opened;
        // The preview size is read once so that every frame is decoded at the dimensions it was
        // captured with.
        Camera.Size size = opened.getParameters().getPreviewSize();
        // The first text read ends the scan; frames without a readable QR are skipped.
        opened.setPreviewCallback((frame, unused) -> {
          String text;
          try { text = PairingQr.read(frame, size.width, size.height); } catch (ReaderException notYet) { return; }
          // The camera closes before the result is reported, so no later frame can report a second
          // time.
          closeCamera();
          if (PairingQr.invitation(text)) event("pairing", "text", text);
          else event("pairing", "error", "El QR no es una invitación de RestoPV.");
        });
        // Preview can start only once the surface exists, so it is started from surfaceCreated
        // rather than here.
        preview = new SurfaceView(this);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
          @Override public void surfaceCreated(SurfaceHolder holder) {
            try { opened.setPreviewDisplay(holder); opened.startPreview(); }
            catch (Exception error) { closeCamera(); event("pairing", "error", error.getMessage()); }
          }
          @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
          @Override public void surfaceDestroyed(SurfaceHolder holder) {}
        });
        // Added on top of the WebView so it fills the screen; closeCamera removes it again.
        addContentView(preview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
      } catch (Exception error) {
        closeCamera();
        event("pairing", "error", error.getMessage() == null ? "No se pudo abrir la cámara." : error.getMessage());
      }
    });
  }

  /**
   * Safe to call repeatedly: each part is released only if present and then set to null.
   */
  private void closeCamera() {
    if (camera != null) {
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
    }
    if (preview != null) {
      ((ViewGroup) preview.getParent()).removeView(preview);
      preview = null;
    }
  }

  /**
   * The camera is released whenever the activity leaves the foreground; a scan cut short this way
   * must be started again.
   */
  @Override protected void onPause() {
    closeCamera();
    super.onPause();
  }

  /**
   * The camera, scale, discovery and LAN listener are stopped before the worker, store and WebView
   * are shut down.
   */
  @Override protected void onDestroy() {
    closeCamera();
    scale.close();
    discovery.stop();
    lan.destroy();
    worker.shutdown();
    store.close();
    web.destroy();
    super.onDestroy();
  }
}
