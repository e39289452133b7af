package com.valneto.lite.lab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.ShadowPrintSpooler;
import stubs.ShadowUsbTransfers;

/** Starts MainActivity as the launcher does and plays the page: calls LiteNative, reads what it is sent. */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeTest {
  ActivityController<MainActivity> controller;
  MainActivity app;

  @Before public void launch() {
    ShadowPrintSpooler.reset();
    ShadowUsbTransfers.reset();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    app = controller.get();
  }

  @After public void close() {
    controller.pause().stop().destroy();
  }

  JSONObject call(MainActivity activity, String action, Object body) throws Exception {
    MainActivity bridge = (MainActivity) shadowOf(activity.web).getJavascriptInterface("LiteNative");
    return new JSONObject(bridge.request(action, body.toString()));
  }

  JSONObject call(String action, Object body) throws Exception {
    return call(app, action, body);
  }

  /** The result of a call that must succeed. */
  Object ok(String action, Object body) throws Exception {
    JSONObject answer = call(action, body);
    assertTrue(answer.toString(), answer.getBoolean("ok"));
    return answer.get("result");
  }

  /** Runs the UI thread until the last script that the page was sent contains text. */
  String script(MainActivity activity, String text) throws Exception {
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    while (true) {
      shadowOf(Looper.getMainLooper()).idle();
      String last = shadowOf(activity.web).getLastEvaluatedJavascript();
      if (last != null && last.contains(text)) return last;
      assertTrue("page never got " + text + "; last: " + last, System.nanoTime() < deadline);
      Thread.sleep(10);
    }
  }

  String script(String text) throws Exception {
    return script(app, text);
  }

  /** The detail of the last event of this name that the page was sent. */
  JSONObject event(String name) throws Exception {
    String script = script("onLiteEvent(" + JSONObject.quote(name) + ",");
    String literal = script.substring(script.indexOf("JSON.parse(") + 11, script.length() - 2);
    return new JSONObject(new JSONArray("[" + literal + "]").getString(0));
  }

  /** Waits for the print worker to run what was handed to it so far, then for the UI thread. */
  void drainWorker() throws Exception {
    app.worker.submit(() -> {}).get(20, TimeUnit.SECONDS);
    shadowOf(Looper.getMainLooper()).idle();
  }

  static UsbInterface usbInterface(int id, int usbClass, UsbEndpoint... endpoints) {
    UsbInterface result = new UsbInterface(id, 0, "if" + id, usbClass, 0, 0);
    result.setEndpoints(endpoints);
    return result;
  }

  /** A USB device as Android lists it once attached. */
  static UsbDevice usbDevice(String name, UsbInterface... interfaces) {
    UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
    configuration.setInterfaces(interfaces);
    return new UsbDevice.Builder("/dev/bus/usb/001/" + name.length(), 0x04f9, 0x209b, 0, 0, 0, "maker", name, "1.0",
        new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
          @Override public String getSerial(String packageName) { return "serial"; }
        });
  }
}
