/*
 * Robolectric tests that drive the scale and pairing bridge actions and check what reaches the
 * page. For scales, choose opens the device chooser and taps its first entry. Bytes pushed into a
 * shadow Bluetooth socket or fed through ShadowUsbTransfers must then come back as readings or as
 * the incompatibility message. For pairing, scan opens the camera preview, feeds one blank NV21
 * frame and then one carrying a QR drawn by frame, and expects the first decoded text to close the
 * camera. invitationRules calls PairingQr.invitation directly.
 */
package com.valneto.lite.lab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowSurfaceView;

import stubs.ShadowUsbTransfers;

public class ScaleAndPairingTest extends BridgeTest {
  static final String INCOMPATIBLE = "Protocolo de báscula no compatible.";

  void choose(String kind) throws Exception {
    ok("scale.choose", new JSONObject().put("kind", kind));
    AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(chooser.isShowing());
    // Selects the first entry of the newest dialog, which must be the chooser that scale.choose
    // just showed.
    shadowOf(chooser).clickOnItem(0);
  }

  @Test public void bluetoothScaleLinesBecomeEvents() throws Exception {
    shadowOf(app.getApplication()).grantPermissions(permission.BLUETOOTH_CONNECT);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice scale = ShadowBluetoothDevice.newInstance("00:11:22:33:44:01");
    shadowOf(scale).setName("Báscula");
    BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:33:44:02");
    shadowOf(other).setName("Impresora");
    shadowOf(adapter).setBondedDevices(Set.of(scale, other));
    choose("bluetooth");
    // Both bonded devices are listed, the one named like a printer included, so the chooser does
    // not filter by name.
    assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);

    // Bytes written to this feeder are what the app reads from the scale's Bluetooth socket.
    OutputStream wire = shadowOf(scale.createRfcommSocketToServiceRecord(UUID.randomUUID())).getInputStreamFeeder();
    // Two empty lines come first; the reading asserted next keeps its inner spaces and loses the
    // CR LF terminator.
    wire.write("\r\n\r\nST,GS,  1.250kg\r\n".getBytes(StandardCharsets.US_ASCII));
    JSONObject reading = event("scale");
    assertEquals("ST,GS,  1.250kg", reading.getString("raw"));
    assertTrue(reading.isNull("error"));
    wire.write("ST,GS,  0.480kg\r\n".getBytes(StandardCharsets.US_ASCII));
    script("0.480kg");
    // 161 digits with no line end: instead of waiting for a terminator, the reader reports the
    // protocol as incompatible.
    byte[] endless = new byte[161];
    Arrays.fill(endless, (byte) '0');
    wire.write(endless);
    script(INCOMPATIBLE);
  }

  @Test public void usbScaleIsSetTo9600And8N1ThenRead() throws Exception {
    ok("scale.choose", new JSONObject().put("kind", "serial"));
    // serial is not a kind the chooser opens for, so only the invalid-connection message reaches
    // the page.
    script("Conexión de báscula inválida");

    UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    // A CDC layout: interface 0 is the communication class, and interface 1 carries bulk OUT 0x01
    // and bulk IN 0x82 with 64-byte packets. The final true gives the app USB permission for the
    // device.
    shadowOf(usb).addOrUpdateUsbDevice(usbDevice("Scale", usbInterface(0, UsbConstants.USB_CLASS_COMM),
        usbInterface(1, UsbConstants.USB_CLASS_CDC_DATA, new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0))), true);
    choose("usb");
    ShadowUsbTransfers.feed("ST,GS,  2.000kg\n".getBytes(StandardCharsets.US_ASCII));
    script("2.000kg");
    // The first control transfer is CDC SET_LINE_CODING (type 0x21, request 0x20) with a 7-byte
    // line coding: 0x80 0x25 little-endian is 0x2580 = 9600 baud, then one stop bit, no parity and
    // 8 data bits.
    assertArrayEquals(new byte[]{0x21, 0x20, (byte) 0x80, 0x25, 0, 0, 0, 0, 8}, ShadowUsbTransfers.CONTROL.get(0));
    // CDC SET_CONTROL_LINE_STATE (request 0x22) must come second, after the line coding.
    assertArrayEquals("DTR and RTS", new byte[]{0x21, 0x22}, ShadowUsbTransfers.CONTROL.get(1));

    // A line holding a control byte (7) is refused as incompatible rather than parsed.
    ShadowUsbTransfers.feed(new byte[]{'S', 'T', 7, '\n'});
    script(INCOMPATIBLE);
  }

  /** A camera preview frame (NV21, 640x480) showing a QR code of text, or nothing for "". */
  static byte[] frame(String text) throws Exception {
    // NV21 holds a 640*480 luma plane (307200 bytes) followed by interleaved chroma half that size
    // (153600), 460800 bytes in all.
    byte[] frame = new byte[640 * 480 * 3 / 2];
    Arrays.fill(frame, (byte) 255);
    if (text.isEmpty()) return frame;
    BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
    // Dark modules go into the luma plane only, shifted by (640-300)/2 = 170 columns and
    // (480-300)/2 = 90 rows to centre the code; module (0,0) lands at 90*640+170 = 57770.
    for (int y = 0; y < 300; y++) for (int x = 0; x < 300; x++) if (qr.get(x, y)) frame[(y + 90) * 640 + x + 170] = 0;
    return frame;
  }

  void scan(String text) throws Exception {
    ok("pairing.scan", "{}");
    ViewGroup content = app.findViewById(android.R.id.content);
    // The preview is expected to be the last child added to the content view; surfaceCreated is
    // then called by hand on each registered callback so the app starts previewing.
    SurfaceView preview = (SurfaceView) content.getChildAt(content.getChildCount() - 1);
    ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
    for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceCreated(holder);
    assertTrue(shadowOf(app.camera).isPreviewing());
    shadowOf(app.camera).invokePreviewCallback(frame(""));
    assertTrue("a frame without a QR goes on scanning", shadowOf(app.camera).isPreviewing());
    shadowOf(app.camera).invokePreviewCallback(frame(text));
    // After a frame yields text, the app has released and cleared its camera and removed the
    // preview, leaving the single original child.
    assertNull("the first text read ends the scan", app.camera);
    assertEquals(1, content.getChildCount());
  }

  @Test public void pairingScanReadsTheInvitationQr() throws Exception {
    // Without the CAMERA permission the call fails with this message instead of opening a preview.
    assertEquals("Autoriza la cámara y vuelve a escanear el QR.", call("pairing.scan", "{}").getString("error"));
    shadowOf(app.getApplication()).grantPermissions(permission.CAMERA);
    scan("valneto-lite://vincular?c=1");
    assertEquals("valneto-lite://vincular?c=1", event("pairing").getString("text"));
    scan("https://example.org/");
    // A readable QR that is not an invitation still ends the scan but arrives as an error in the
    // pairing event.
    assertEquals("El QR no es una invitación de RestoPV.", event("pairing").getString("error"));
  }

  @Test public void invitationRules() {
    String companion = "https://panel.pos-maker.example/lite/companion.html";
    assertTrue(PairingQr.invitation("valneto-lite://vincular?c=1"));
    // The companion page is accepted only with a non-empty fragment; scheme and host compare
    // without case, and an explicit default port 443 is allowed.
    assertTrue(PairingQr.invitation(companion + "#k=1"));
    assertTrue(PairingQr.invitation("HTTPS://PANEL.POS-MAKER.EXAMPLE:443/lite/companion.html#k=1"));
    assertFalse(PairingQr.invitation(null));
    assertFalse(PairingQr.invitation(companion));
    assertFalse(PairingQr.invitation(companion + "#"));
    // Also rejected: plain http, any other port, a user-info part, another path, and an overlong
    // custom-scheme link.
    assertFalse(PairingQr.invitation("http://panel.pos-maker.example/lite/companion.html#k=1"));
    assertFalse(PairingQr.invitation("https://panel.pos-maker.example:8443/lite/companion.html#k=1"));
    assertFalse(PairingQr.invitation("https://me@panel.pos-maker.example/lite/companion.html#k=1"));
    assertFalse(PairingQr.invitation("https://panel.pos-maker.example/lite/other.html#k=1"));
    assertFalse(PairingQr.invitation("valneto-lite://vincular?" + "c".repeat(2000)));
  }
}
