/*
 * Tests for the workspace store and the daily backup. state builds a workspace document with a
 * given revision, business, folio sequence and number of sales. commit wraps that document as the
 * store.commit argument, together with the revision the caller expects to replace. Tests reach
 * LocalStore through the bridge, through BackupJob and directly through app.store, checking
 * revision conflicts, business and folio rules, clearing, and detection of data changed outside
 * commit.
 */
package com.valneto.lite.lab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowJobService;

public class StoreTest extends BridgeTest {
  static JSONObject state(int revision, String business, long sequence, int sales) throws Exception {
    JSONArray sold = new JSONArray();
    // Each sale carries only a folio numbered from 1; whether any sales exist decides if the
    // business may change, as storeRules and anEmptyWorkspaceMayChangeBusiness show.
    for (int i = 0; i < sales; i++) sold.put(new JSONObject().put("folio", i + 1));
    return new JSONObject().put("format", "valneto-lite-state").put("schema", 1).put("revision", revision)
        .put("sequence", sequence).put("business", new JSONObject().put("businessId", business).put("branchId", "centro"))
        .put("sales", sold).put("accounts", new JSONArray()).put("shifts", new JSONArray());
  }

  static JSONObject commit(int expected, JSONObject state) throws Exception {
    // data is the state serialized to text, not a nested object; backupJobSnapshotsTheWorkspace
    // compares the snapshot with this exact text.
    return new JSONObject().put("expectedRevision", expected).put("data", state.toString());
  }

  /** The start: the README's start command runs this test alone and reads what it prints. */
  @Test public void startsTheApp() throws Exception {
    String page = shadowOf(app.web).getLastLoadedUrl();
    Object bridge = shadowOf(app.web).getJavascriptInterface("LiteNative");
    JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(453001);
    System.out.println("RestoPV started: page " + page + ", bridge LiteNative " + (bridge != null)
        + ", JavaScript " + app.web.getSettings().getJavaScriptEnabled() + ", daily backup " + job);
    assertEquals("file:///android_asset/index.html", page);
    // The JavaScript interface registered as LiteNative is the activity itself.
    assertEquals(app, bridge);
    assertTrue(app.web.getSettings().getJavaScriptEnabled());
    assertTrue(job.isPeriodic() && job.isPersisted());
    assertTrue(new String(app.getAssets().open("index.html").readAllBytes()).contains("RestoPV"));
  }

  @Test public void storeActionsThroughTheBridge() throws Exception {
    // -1 is the expected revision for an empty store; the next commit expects 0 and brings
    // revision 1.
    ok("store.commit", commit(-1, state(0, "b1", 1, 0)));
    ok("store.commit", commit(0, state(1, "b1", 2, 1)));
    assertEquals(1, ((JSONObject) ok("store.read", "{}")).getInt("revision"));

    // Expecting revision 0 when the store already holds 1 is refused as a conflict, not
    // overwritten.
    JSONObject stale = call("store.commit", commit(0, state(1, "b1", 3, 1)));
    assertFalse(stale.getBoolean("ok"));
    assertTrue(stale.getString("error").startsWith("CONFLICT: Otra operación"));

    ok("store.printState", new JSONObject().put("id", "ticket-1").put("state", "printed"));
    try (Cursor row = app.store.getReadableDatabase().rawQuery("SELECT state FROM print_jobs WHERE id=?", new String[]{"ticket-1"})) {
      assertTrue(row.moveToFirst());
      assertEquals("printed", row.getString(0));
    }

    // Clearing needs the matching business: b2 is refused, b1 succeeds, and the store then reads
    // as JSON null.
    assertFalse(call("store.clear", new JSONObject().put("expectedRevision", 1).put("businessId", "b2").put("branchId", "centro")).getBoolean("ok"));
    ok("store.clear", new JSONObject().put("expectedRevision", 1).put("businessId", "b1").put("branchId", "centro"));
    assertEquals(JSONObject.NULL, ok("store.read", "{}"));
  }

  @Test public void backupJobSnapshotsTheWorkspace() throws Exception {
    File daily = new File(app.getFilesDir(), "vault/daily.json");
    runBackup();
    assertFalse("no workspace, no snapshot", daily.exists());

    ok("store.commit", commit(-1, state(0, "b1", 1, 2)));
    runBackup();
    assertEquals(state(0, "b1", 1, 2).toString(), new String(Files.readAllBytes(daily.toPath())));
  }

  private void runBackup() throws Exception {
    BackupJob job = Robolectric.buildService(BackupJob.class).create().get();
    ShadowJobService shadow = (ShadowJobService) shadowOf(job);
    // onStartJob returning true means the work goes on in the background, so the method polls up
    // to ten seconds for jobFinished and then requires that no reschedule was asked for.
    assertTrue(job.onStartJob(null));
    long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
    while (!shadow.getIsJobFinished() && System.nanoTime() < deadline) Thread.sleep(10);
    assertTrue(shadow.getIsJobFinished());
    assertFalse("no retry", shadow.getIsRescheduleNeeded());
  }

  @Test public void storeRules() throws Exception {
    LocalStore store = app.store;
    store.commit(-1, state(0, "b1", 5, 1).toString());
    // With a sale stored, each of these three commits is refused: a different business, a sequence
    // that drops from 5 to 4, and a revision of 2 that skips the 1 following the expected 0.
    assertError("No se pueden mezclar negocios.", () -> store.commit(0, state(1, "b2", 1, 0).toString()));
    assertError("No se puede retroceder el contador de folios.", () -> store.commit(0, state(1, "b1", 4, 1).toString()));
    assertError("Datos o revisión inválidos.", () -> store.commit(0, state(2, "b1", 6, 1).toString()));

    // Edits the stored text behind the store's back, raising the sequence from 5 to 9; read must
    // then refuse the data instead of returning it.
    store.getWritableDatabase().execSQL("UPDATE workspace SET data=replace(data,'\"sequence\":5','\"sequence\":9')");
    assertError("No se pudo verificar la base. Conserva los datos y solicita soporte.", store::read);
  }

  @Test public void anEmptyWorkspaceMayChangeBusiness() throws Exception {
    app.store.commit(-1, state(0, "b1", 5, 0).toString());
    assertEquals("b2", app.store.commit(0, state(1, "b2", 1, 0).toString()).getJSONObject("business").getString("businessId"));
  }

  interface Failing { Object run() throws Exception; }

  /**
   * Passes only when the call throws an Exception with exactly this message; a normal return
   * fails, and an Error thrown by the call is not caught.
   */
  static void assertError(String message, Failing call) {
    try {
      call.run();
    } catch (Exception error) {
      assertEquals(message, error.getMessage());
      return;
    }
    throw new AssertionError("expected " + message);
  }
}
