package com.valneto.lite.lab;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Keeps a copy of the workspace in the app's files, for a restore after a failed update or loss. */
final class DeviceVault {
  private final File directory;

  DeviceVault(Context context) {
    this.directory = new File(context.getFilesDir(), "vault");
  }

  /**
   * Writes the state atomically, the daily copy and the pre-update copy in separate files so that
   * neither replaces the other. A null state (no workspace yet) writes nothing.
   */
  void snapshot(JSONObject state, boolean daily) throws Exception {
    if (state == null) return;
    directory.mkdirs();
    AppUpdates.write(new File(directory, daily ? "daily.json" : "before-update.json"),
        state.toString().getBytes(StandardCharsets.UTF_8));
  }
}
