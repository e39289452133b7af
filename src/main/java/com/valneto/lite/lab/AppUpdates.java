/*
 * Fetches, checks, stages and installs a newer build of the running app, and answers every action
 * with JSON. request routes each action. feed fetches a manifest, remember validates it and stores
 * its sequence, hash and envelope, download streams the APK into a partial file, verifies it and
 * renames it into place with its manifest saved beside it, and install verifies the staged APK
 * again before streaming it into a PackageInstaller session. The stored sequence and release hash
 * persist across calls, and validate compares each manifest against them.
 */
package com.valneto.lite.lab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.AtomicFile;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

final class AppUpdates {
  /**
   * Callback that install runs after verification and the permission check but before any session
   * exists, so an exception from it ends install with nothing to abandon.
   */
  @FunctionalInterface
  interface Prepare {
    void run() throws Exception;
  }

  final Activity activity;
  final Prepare prepare;
  /**
   * Holds the keys sequence, release-hash, envelope, auto-download, last-check and install-session
   * that this class reads and writes.
   */
  final SharedPreferences prefs;
  /**
   * Holds candidate.apk, candidate.part and candidate.json; the result of mkdirs is not checked.
   */
  final File directory;

  AppUpdates(Activity activity, Prepare prepare) {
    this.activity = activity;
    this.prepare = prepare;
    this.prefs = activity.getSharedPreferences("lite-updates", Context.MODE_PRIVATE);
    this.directory = new File(activity.getFilesDir(), "updates");
    directory.mkdirs();
  }

  static String hash(byte[] value) throws Exception {
    StringBuilder out = new StringBuilder();
    // Masking with 0xff stops sign extension, so byte -1 becomes "ff" rather than a long negative
    // value; a 32-byte digest gives 64 lowercase hex characters.
    for (byte part : MessageDigest.getInstance("SHA-256").digest(value)) out.append(String.format("%02x", part & 0xff));
    return out.toString();
  }

  static long code(PackageInfo info) {
    // From API 28 the long version code is read, which also carries the major part; older releases
    // only have the int field.
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  static int signatureFlags() {
    return Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
  }

  /**
   * Requires exactly one signer; a missing signing info, an empty array or several signers all
   * throw. Returns the hex SHA-256 of that certificate's bytes, so installed and downloaded
   * packages can be compared as strings.
   */
  static String signer(PackageInfo info) throws Exception {
    Signature[] values = null;
    if (Build.VERSION.SDK_INT >= 28) {
      if (info.signingInfo != null) values = info.signingInfo.getApkContentsSigners();
    } else values = info.signatures;
    if (values == null || values.length != 1) throw new IOException("No se pudo comprobar el firmante de Lite.");
    return hash(values[0].toByteArray());
  }

  PackageInfo installed() throws Exception {
    return activity.getPackageManager().getPackageInfo(activity.getPackageName(), signatureFlags());
  }

  /**
   * True only when the active network has Wi-Fi transport and is unmetered; any exception yields
   * false, so automatic downloads stop rather than fail open.
   */
  boolean wifi() {
    try {
      ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
      return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
          && !manager.isActiveNetworkMetered();
    } catch (final Exception error) {
      return false;
    }
  }

  JSONObject info() throws Exception {
    PackageInfo installed = installed();
    JSONObject out = new JSONObject()
        .put("version", installed.versionName)
        .put("versionCode", code(installed))
        .put("packageName", installed.packageName)
        .put("signerSha256", signer(installed))
        .put("sequence", prefs.getLong("sequence", 0))
        .put("releaseHash", prefs.getString("release-hash", ""))
        .put("autoDownload", prefs.getBoolean("auto-download", false))
        .put("lastCheck", prefs.getLong("last-check", 0))
        .put("wifi", wifi())
        .put("installAllowed", activity.getPackageManager().canRequestPackageInstalls());
    // The envelope is stored as text and parsed back here, so a stored value that no longer parses
    // makes info throw.
    String signed = prefs.getString("envelope", "");
    if (!signed.isEmpty()) out.put("envelope", new JSONObject(signed));
    File apk = new File(directory, "candidate.apk");
    File meta = new File(directory, "candidate.json");
    if (apk.isFile() && meta.isFile()) {
      try {
        JSONObject staged = readJson(meta, 65536);
        // A candidate counts as ready only if its file size matches the recorded size and its
        // version code is above the installed one; with staged 42 and installed 42 after a
        // finished update, nothing is reported.
        if (apk.length() == staged.getLong("size") && staged.getLong("versionCode") > code(installed)) {
          out.put("ready", staged);
        }
      } catch (final Exception ignored) {
        // Unreadable candidate metadata simply means no update is ready.
      }
    }
    return out;
  }

  static JSONObject readJson(File file, int maximum) throws Exception {
    try (InputStream in = new FileInputStream(file)) {
      return new JSONObject(new String(read(in, maximum), StandardCharsets.UTF_8));
    }
  }

  /**
   * The limit is checked before each write, so with maximum 65536, 65000 bytes held and a
   * 1000-byte read, 66000 exceeds the limit and throws; the caller closes the stream.
   */
  static byte[] read(InputStream input, int maximum) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int size; (size = input.read(buffer)) != -1; ) {
      if (out.size() + size > maximum) throw new IOException("Respuesta de actualización demasiado grande.");
      out.write(buffer, 0, size);
    }
    return out.toByteArray();
  }

  static HttpsURLConnection connection(String address) throws Exception {
    HttpsURLConnection connection = (HttpsURLConnection) new URL(address).openConnection();
    // Redirects are not followed, so a 3xx answer gives a code other than 200 and both callers
    // fail.
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(15000);
    connection.setReadTimeout(30000);
    connection.setRequestProperty("Accept", "application/json, application/vnd.android.package-archive");
    return connection;
  }

  /**
   * Returns the parsed feed without validation; remember and download validate the manifest before
   * acting on it.
   */
  JSONObject feed() throws Exception {
    HttpsURLConnection connection = connection("https://panel.pos-vendor.example/api/lite/v1/update");
    try {
      if (connection.getResponseCode() != 200) throw new IOException("No se pudo consultar la actualización. Puedes seguir usando Lite.");
      try (InputStream body = connection.getInputStream()) {
        return new JSONObject(new String(read(body, 65536), StandardCharsets.UTF_8));
      }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Any missing manifest key throws from getString or getLong before a check runs. The field
   * checks are passed to UpdatePolicy.check along with the installed version code, stored
   * sequence, installed signer and current time in seconds.
   */
  void validate(JSONObject manifest, boolean requireFuture) throws Exception {
    PackageInfo installed = installed();
    UpdatePolicy.check(
        manifest.getString("packageName"), manifest.getString("version"), manifest.getLong("versionCode"),
        code(installed), manifest.getLong("sequence"), prefs.getLong("sequence", 0),
        manifest.getString("sha256"), manifest.getLong("size"), manifest.getString("url"),
        manifest.getString("signerSha256"), signer(installed), manifest.getLong("expiresAt"),
        System.currentTimeMillis() / 1000L, requireFuture);
    // Defaulting to the manifest's own hash lets a first check pass; afterwards, stored sequence 7
    // with hash A against a manifest with sequence 7 and hash B throws.
    if (manifest.getLong("sequence") == prefs.getLong("sequence", 0)
        && !prefs.getString("release-hash", manifest.getString("sha256")).equals(manifest.getString("sha256"))) {
      throw new IOException("La actualización cambió sin una revisión nueva.");
    }
  }

  /**
   * Validates without requiring a newer version, then stores the nested envelope as text of at
   * most 65536 characters; commit writes synchronously so info reads the new values.
   */
  JSONObject remember(JSONObject unsignedEnvelope) throws Exception {
    JSONObject manifest = unsignedEnvelope.getJSONObject("manifest");
    validate(manifest, false);
    String envelope = unsignedEnvelope.getJSONObject("envelope").toString();
    if (envelope.length() > 65536) throw new IOException("Catálogo demasiado grande.");
    prefs.edit()
        .putLong("sequence", manifest.getLong("sequence"))
        .putString("release-hash", manifest.getString("sha256"))
        .putString("envelope", envelope)
        .putLong("last-check", System.currentTimeMillis())
        .commit();
    return info();
  }

  /**
   * AtomicFile keeps the previous file until finishWrite, and failWrite discards the partial
   * write, so readers see either the old or the new content.
   */
  static void write(File path, byte[] value) throws Exception {
    AtomicFile atomic = new AtomicFile(path);
    FileOutputStream out = null;
    try {
      out = atomic.startWrite();
      out.write(value);
      atomic.finishWrite(out);
    } catch (final Exception error) {
      if (out != null) atomic.failWrite(out);
      throw error;
    }
  }

  String fileHash(File file) throws Exception {
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream in = new FileInputStream(file)) {
      byte[] buffer = new byte[32768];
      for (int size; (size = in.read(buffer)) != -1; ) digest.update(buffer, 0, size);
    }
    StringBuilder out = new StringBuilder();
    for (byte part : digest.digest()) out.append(String.format("%02x", part & 0xff));
    return out.toString();
  }

  /**
   * Checks run from cheapest to costliest: manifest rules, size and hash against the manifest,
   * then the parsed package's name, version code, version name, signer and minimum SDK against
   * this device.
   */
  void verifyFile(File file, JSONObject manifest) throws Exception {
    validate(manifest, true);
    if (file.length() != manifest.getLong("size") || !fileHash(file).equals(manifest.getString("sha256"))) {
      throw new IOException("La descarga está incompleta o fue alterada. Descárgala de nuevo.");
    }
    // getPackageArchiveInfo returns null for a file it cannot parse, and that null is rejected
    // below.
    PackageInfo downloaded = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), signatureFlags());
    if (downloaded == null || !activity.getPackageName().equals(downloaded.packageName)
        || code(downloaded) != manifest.getLong("versionCode")
        || !manifest.getString("version").equals(downloaded.versionName)
        || !signer(installed()).equals(signer(downloaded))
        || downloaded.applicationInfo == null
        || downloaded.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
      throw new IOException("La APK no corresponde a esta aplicación, firma o versión de Android.");
    }
  }

  JSONObject download(JSONObject request) throws Exception {
    JSONObject manifest = request.getJSONObject("manifest");
    validate(manifest, true);
    // Only a request marked automatic needs unmetered Wi-Fi; a manual download runs on any
    // network.
    if (request.optBoolean("automatic") && !wifi()) throw new IOException("La descarga automática espera una conexión Wi-Fi sin consumo medido.");
    File apk = new File(directory, "candidate.apk");
    File partial = new File(directory, "candidate.part");
    File metadata = new File(directory, "candidate.json");
    // An existing candidate that passes verifyFile is reused, and its metadata is rewritten with
    // the current manifest; if it fails, it is downloaded again.
    if (apk.isFile()) {
      try {
        verifyFile(apk, manifest);
        write(metadata, manifest.toString().getBytes(StandardCharsets.UTF_8));
        return info();
      } catch (final Exception ignored) {
        // An invalid or outdated candidate is downloaded again.
      }
    }
    // Requires three times the APK size plus 16 MiB, so a 50 MB APK needs about 166 MB free.
    if (directory.getUsableSpace() < manifest.getLong("size") * 3 + 16L * 1024 * 1024) {
      throw new IOException("Falta espacio para descargar e instalar la actualización.");
    }
    HttpsURLConnection connection = connection(manifest.getString("url"));
    try {
      if (connection.getResponseCode() != 200) throw new IOException("No se pudo descargar la APK. La versión instalada se conserva.");
      long length = connection.getContentLengthLong();
      // -1 means the server sent no length; the running total below then enforces the published
      // size.
      if (length != -1 && length != manifest.getLong("size")) throw new IOException("Tamaño de descarga distinto al publicado.");
      try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(partial)) {
        byte[] buffer = new byte[32768];
        // The 180-second deadline covers the whole body but is checked only after each read
        // returns; a single stalled read is bounded by the 30-second read timeout.
        long deadline = System.currentTimeMillis() + 180000;
        long copied = 0;
        for (int size; (size = input.read(buffer)) != -1; ) {
          if (System.currentTimeMillis() > deadline) throw new IOException("La descarga tardó demasiado. Puedes reintentar sin afectar la versión instalada.");
          copied += size;
          if (copied > manifest.getLong("size")) throw new IOException("La descarga supera el tamaño publicado.");
          output.write(buffer, 0, size);
        }
        // Syncing before verification makes the hashed bytes the ones on disk.
        output.getFD().sync();
      }
      verifyFile(partial, manifest);
      // Renaming happens only after verification, so candidate.apk is written here only with
      // verified content.
      if (!partial.renameTo(apk)) throw new IOException("No se pudo guardar la actualización.");
      write(metadata, manifest.toString().getBytes(StandardCharsets.UTF_8));
      return info();
    } finally {
      connection.disconnect();
      // Runs on success and on failure; after a successful rename the partial file no longer
      // exists.
      if (partial.exists()) partial.delete();
    }
  }

  JSONObject install() throws Exception {
    File apk = new File(directory, "candidate.apk");
    // Verifies the staged file against its saved manifest again, so a file changed after download
    // is refused.
    verifyFile(apk, readJson(new File(directory, "candidate.json"), 65536));
    // Without install permission, the settings page opens on the UI thread, falling back to a
    // toast, and the call returns without starting a session.
    if (!activity.getPackageManager().canRequestPackageInstalls()) {
      activity.runOnUiThread(() -> {
        try {
          activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName())));
        } catch (final Exception error) {
          Toast.makeText(activity, "Autoriza instalar actualizaciones desde RestoPV en los ajustes de Android.", Toast.LENGTH_LONG).show();
        }
      });
      return new JSONObject().put("permissionRequired", true);
    }
    prepare.run();
    PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
    PackageInstaller.SessionParams parameters = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    parameters.setAppPackageName(activity.getPackageName());
    parameters.setSize(apk.length());
    // On API 31 and above the user must confirm the install.
    if (Build.VERSION.SDK_INT >= 31) parameters.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
    int sessionId = installer.createSession(parameters);
    boolean committed = false;
    try (PackageInstaller.Session session = installer.openSession(sessionId)) {
      try (InputStream input = new FileInputStream(apk); OutputStream output = session.openWrite("base.apk", 0, apk.length())) {
        byte[] buffer = new byte[32768];
        for (int size; (size = input.read(buffer)) != -1; ) output.write(buffer, 0, size);
        session.fsync(output);
      }
      Intent callback = new Intent(activity, UpdateInstallReceiver.class).setAction(activity.getPackageName() + ".UPDATE_RESULT");
      int callbackFlags = Build.VERSION.SDK_INT >= 31
          ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
          : PendingIntent.FLAG_UPDATE_CURRENT;
      // Using the session id as request code keeps one PendingIntent per session; FLAG_MUTABLE on
      // API 31 and above lets the installer add its result extras.
      PendingIntent result = PendingIntent.getBroadcast(activity, sessionId, callback, callbackFlags);
      // The session id is committed to preferences before the session is committed.
      prefs.edit().putInt("install-session", sessionId).commit();
      session.commit(result.getIntentSender());
      committed = true;
      return new JSONObject().put("installRequested", true);
    } finally {
      // Any failure before commit abandons the session and removes the stored id.
      if (!committed) {
        installer.abandonSession(sessionId);
        prefs.edit().remove("install-session").apply();
      }
    }
  }

  /**
   * Unknown actions throw; "preferences" requires a boolean autoDownload and returns the refreshed
   * info.
   */
  JSONObject request(String action, JSONObject request) throws Exception {
    switch (action) {
      case "info": return info();
      case "feed": return feed();
      case "remember": return remember(request);
      case "preferences":
        prefs.edit().putBoolean("auto-download", request.getBoolean("autoDownload")).commit();
        return info();
      case "download": return download(request);
      case "install": return install();
      default: throw new IllegalArgumentException("Acción de actualización inválida.");
    }
  }
}
