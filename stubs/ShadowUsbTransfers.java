package stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Stand-in for USB transfers, where Robolectric's connection sends every bulk transfer out: OUT
 * transfers are kept, IN transfers read the data that the run feeds and time out without it, and
 * control transfers are kept with their data.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbTransfers extends ShadowUsbDeviceConnection {
  private static final LinkedBlockingDeque<byte[]> INCOMING = new LinkedBlockingDeque<>();
  private static final ByteArrayOutputStream OUTGOING = new ByteArrayOutputStream();
  public static final List<byte[]> CONTROL = new CopyOnWriteArrayList<>();

  /** Data that the device will send on its IN endpoint. */
  public static void feed(byte[] data) {
    INCOMING.add(data.clone());
  }

  /** Everything sent to OUT endpoints so far. */
  public static byte[] sent() {
    synchronized (OUTGOING) { return OUTGOING.toByteArray(); }
  }

  @Implementation @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
    return bulkTransfer(endpoint, buffer, 0, length, timeout);
  }

  @Implementation @Override
  protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
    if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
      synchronized (OUTGOING) { OUTGOING.write(buffer, offset, length); }
      return length;
    }
    try {
      byte[] data = INCOMING.pollFirst(timeout, TimeUnit.MILLISECONDS);
      if (data == null) return -1;
      int size = Math.min(length, data.length);
      System.arraycopy(data, 0, buffer, offset, size);
      if (size < data.length) INCOMING.addFirst(Arrays.copyOfRange(data, size, data.length));
      return size;
    } catch (InterruptedException error) {
      Thread.currentThread().interrupt();
      return -1;
    }
  }

  @Implementation @Override
  protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
    byte[] record = new byte[2 + length];
    record[0] = (byte) requestType;
    record[1] = (byte) request;
    if (length > 0) System.arraycopy(buffer, 0, record, 2, length);
    CONTROL.add(record);
    return length;
  }

  public static void reset() {
    INCOMING.clear();
    synchronized (OUTGOING) { OUTGOING.reset(); }
    CONTROL.clear();
  }
}
