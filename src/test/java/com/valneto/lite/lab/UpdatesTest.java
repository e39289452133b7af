/*
 * Tests the update flow against the UpdateServer stub. Before each test the installed package gets
 * SIGNER as its signer, and a 40,000-byte APK is written and served as version 1.0.1, versionCode
 * 2, sequence 5, with the signer hash and an expiry an hour ahead. checkKeepDownloadAndInstall
 * walks info, feed, remember, preferences, download and install, then replays PackageInstaller
 * results into UpdateInstallReceiver. policyRules changes one manifest field at a time;
 * downloadVerification breaks the signer, then the file bytes.
 */
package com.valneto.lite.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubs.UpdateServer;

public class UpdatesTest extends BridgeTest {
  /**
   * One message covers every manifest the policy refuses, so policyRules tells cases apart only by
   * changing one field each.
   */
  static final String POLICY = "Actualización ajena, vencida o anterior. Busca la versión de nuevo.";
  static final Signature SIGNER = new Signature(new byte[]{0x30, 0x03, 0x02, 0x01, 0x07});
  /**
   * Hash of SIGNER's bytes, compared with what updates.info reports and served as the manifest's
   * signer.
   */
  String signerSha256;
  File apk;
  UpdateServer server;

  static SigningInfo signedBy(Signature signature) {
    SigningInfo info = new SigningInfo();
    shadowOf(info).setSignatures(new Signature[]{signature});
    return info;
  }

  @Before public void installedAndServed() throws Exception {
    PackageInfo installed = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
    installed.signingInfo = signedBy(SIGNER);
    shadowOf(app.getPackageManager()).installPackage(installed);
    signerSha256 = AppUpdates.hash(SIGNER.toByteArray());
    apk = File.createTempFile("Valneto-Lite", ".apk");
    byte[] bytes = new byte[40_000];
    Arrays.fill(bytes, (byte) 7);
    // Every byte is 7, so downloadVerification can alter one byte and change the file's hash
    // without changing its size.
    Files.write(apk.toPath(), bytes);
    // Expiry is in epoch seconds, one hour ahead; the served manifest then reports versionCode 2
    // and sequence 5, as checked below.
    server = new UpdateServer(apk, "1.0.1", 2, 5, signerSha256, System.currentTimeMillis() / 1000 + 3600).start();
  }

  @After public void stopServer() {
    server.close();
  }

  /** What the package manager reads from the downloaded archive, under both names it has. */
  void archiveSignedBy(Signature signature) {
    PackageInfo archive = new PackageInfo();
    archive.packageName = app.getPackageName();
    archive.versionName = "1.0.1";
    archive.setLongVersionCode(2);
    archive.signingInfo = signedBy(signature);
    archive.applicationInfo = new ApplicationInfo();
    archive.applicationInfo.minSdkVersion = 26;
    // The same archive info is registered for both the partial and the finished file name under
    // updates, so the package manager answers at whichever path the download is inspected.
    for (String name : new String[]{"candidate.part", "candidate.apk"})
      shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(app.getFilesDir(), "updates/" + name).getAbsolutePath(), archive);
  }

  void installResult(int session, int status, Intent confirm) throws Exception {
    // Targets UpdateInstallReceiver with the package's UPDATE_RESULT action and the session id as
    // request code; FLAG_MUTABLE lets send add the session, status and confirm intent as extras.
    Intent callback = new Intent(app, UpdateInstallReceiver.class).setAction(app.getPackageName() + ".UPDATE_RESULT");
    PendingIntent.getBroadcast(app, session, callback, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE)
        .send(app, 0, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
    // Lets the receiver run on the main looper before the caller asserts.
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test public void checkKeepDownloadAndInstall() throws Exception {
    JSONObject info = (JSONObject) ok("updates.info", "{}");
    assertEquals("1.0.0", info.getString("version"));
    assertEquals(signerSha256, info.getString("signerSha256"));
    assertFalse(info.getBoolean("wifi"));

    JSONObject feed = (JSONObject) ok("updates.feed", "{}");
    JSONObject manifest = feed.getJSONObject("manifest");
    assertEquals(2, manifest.getInt("versionCode"));
    assertTrue(feed.getJSONObject("envelope").has("signature"));
    // remember takes the whole feed, manifest and envelope, and records its sequence and the
    // release hash taken from the manifest's sha256.
    info = (JSONObject) ok("updates.remember", feed);
    assertEquals(5, info.getInt("sequence"));
    assertEquals(manifest.getString("sha256"), info.getString("releaseHash"));
    assertTrue(((JSONObject) ok("updates.preferences", new JSONObject().put("autoDownload", true))).getBoolean("autoDownload"));

    archiveSignedBy(SIGNER);
    info = (JSONObject) ok("updates.download", new JSONObject().put("manifest", manifest));
    // The ready entry reports the size of the served file, 40,000 bytes.
    assertEquals(40_000, info.getJSONObject("ready").getInt("size"));

    // Without permission to install unknown apps, install reports permissionRequired and opens
    // that settings screen.
    assertTrue(((JSONObject) ok("updates.install", "{}")).getBoolean("permissionRequired"));
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());

    // A committed workspace makes install write vault/before-update.json before handing over the
    // APK.
    ok("store.commit", StoreTest.commit(-1, StoreTest.state(0, "b1", 1, 0)));
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    assertTrue(((JSONObject) ok("updates.install", "{}")).getBoolean("installRequested"));
    assertTrue("snapshot before the install", new File(app.getFilesDir(), "vault/before-update.json").isFile());

    SharedPreferences prefs = app.getSharedPreferences("lite-updates", Context.MODE_PRIVATE);
    // The session id that install stored; -1 is only the default for a missing key.
    int session = prefs.getInt("install-session", -1);
    // PENDING_USER_ACTION: the receiver starts the confirmation intent and keeps the stored
    // session for the final result.
    installResult(session, PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
    assertEquals("android.content.pm.action.CONFIRM_INSTALL", shadowOf(app.getApplication()).getNextStartedActivity().getAction());
    assertEquals(session, prefs.getInt("install-session", -1));

    // SUCCESS removes the session key and shows the updated toast.
    installResult(session, PackageInstaller.STATUS_SUCCESS, null);
    assertFalse(prefs.contains("install-session"));
    assertEquals("RestoPV se actualizó. Abre la aplicación para continuar.", ShadowToast.getTextOfLatestToast());
  }

  JSONObject manifest() throws Exception {
    // A manifest that passes the policy; its url names 1.0.1 under updates.example, matching
    // version, and each case below changes one field.
    return new JSONObject().put("packageName", "com.valneto.lite.lab").put("version", "1.0.1").put("versionCode", 2)
        .put("sequence", 5).put("sha256", AppUpdates.hash(new byte[]{1})).put("size", 100)
        .put("url", "https://updates.example/lite/Valneto-Lite-1.0.1.apk").put("signerSha256", signerSha256)
        .put("expiresAt", System.currentTimeMillis() / 1000 + 3600);
  }

  String remember(JSONObject manifest) throws Exception {
    JSONObject answer = call("updates.remember", new JSONObject().put("manifest", manifest).put("envelope", new JSONObject()));
    return answer.getBoolean("ok") ? "ok" : answer.getString("error");
  }

  @Test public void policyRules() throws Exception {
    assertEquals(POLICY, remember(manifest().put("packageName", "com.other.app")));
    assertEquals(POLICY, remember(manifest().put("versionCode", 0)));
    assertEquals(POLICY, remember(manifest().put("expiresAt", System.currentTimeMillis() / 1000 - 1)));
    assertEquals(POLICY, remember(manifest().put("url", "https://evil.example/lite/Valneto-Lite-1.0.1.apk")));
    assertEquals(POLICY, remember(manifest().put("url", "https://updates.example/lite/Valneto-Lite-1.0.2.apk")));
    assertEquals(POLICY, remember(manifest().put("signerSha256", AppUpdates.hash(new byte[]{2}))));
    assertEquals(POLICY, remember(manifest().put("size", UpdatePolicy.MAX + 1)));

    // versionCode 1 passes remember but download refuses it, so the comparison with the installed
    // version happens at download, not at remember.
    assertEquals("ok", remember(manifest().put("versionCode", 1)));
    JSONObject sameVersion = call("updates.download", new JSONObject().put("manifest", manifest().put("versionCode", 1)));
    assertEquals(POLICY, sameVersion.getString("error"));

    // With sequence 5 remembered, 4 goes backwards and is refused, while 5 with a different sha256
    // gets its own message.
    assertEquals(POLICY, remember(manifest().put("sequence", 4)));
    assertEquals("La actualización cambió sin una revisión nueva.", remember(manifest().put("sha256", AppUpdates.hash(new byte[]{3}))));
  }

  @Test public void downloadVerification() throws Exception {
    JSONObject manifest = ((JSONObject) ok("updates.feed", "{}")).getJSONObject("manifest");
    // With the archive signed by another key, download is refused with the identity message.
    archiveSignedBy(new Signature(new byte[]{0x30, 0x03, 0x02, 0x01, 0x08}));
    assertEquals("La APK no corresponde a esta aplicación, firma o versión de Android.",
        call("updates.download", new JSONObject().put("manifest", manifest)).getString("error"));

    archiveSignedBy(SIGNER);
    byte[] altered = Files.readAllBytes(apk.toPath());
    // Changing the first byte from 7 to 8 keeps the size but breaks the hash the manifest was
    // fetched with.
    altered[0] = 8;
    Files.write(apk.toPath(), altered);
    assertEquals("La descarga está incompleta o fue alterada. Descárgala de nuevo.",
        call("updates.download", new JSONObject().put("manifest", manifest)).getString("error"));
    // A failed download leaves no ready candidate behind.
    assertFalse(((JSONObject) ok("updates.info", "{}")).has("ready"));
  }
}
