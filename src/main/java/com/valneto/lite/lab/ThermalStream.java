package com.valneto.lite.lab;

import java.io.IOException;
import java.io.OutputStream;

final class ThermalStream {
  interface Pause { void waitMs(long milliseconds) throws InterruptedException; }

  static void write(OutputStream out, byte[] data, Pause pause) throws IOException, InterruptedException {
    for (int offset = 0; offset < data.length; offset += 256) {
      out.write(data, offset, Math.min(256, data.length - offset));
      out.flush();
      pause.waitMs(25);
    }
    pause.waitMs(750);
  }

  static long deadline(int size) {
    return Math.min(180_000, (size + 255L) / 256L * 40L + 30_000L);
  }

  static void finishMm(OutputStream out, int millimeters, boolean withTrailer) throws IOException {
    if (millimeters < 10 || millimeters > 40) throw new IllegalArgumentException("Margen de corte inválido.");
    out.write(new byte[]{});
    for (int dots = millimeters * 8; dots > 0;) {
      int step = Math.min(255, dots);
      out.write(new byte[]{0x1b, 'J', (byte) step});
      dots -= step;
    }
    if (withTrailer) out.write(new byte[]{0x1d, 0x56, 0x01});
  }

  static void finish(OutputStream out, int feedLines, boolean withTrailer) throws IOException {
    if (feedLines < 6 || feedLines > 12) throw new IllegalArgumentException("Avance final inválido.");
    out.write(new byte[]{0x1b, 0x64, (byte) feedLines});
    if (withTrailer) out.write(new byte[]{0x1d, 0x56, 0x01});
  }
}
