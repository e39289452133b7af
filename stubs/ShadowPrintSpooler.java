/*
 * The layout and write callbacks run on the calling thread before print() returns, whereas the
 * platform hands the adapter to the system print service, which calls it later.
 */
package stubs;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Android's print spooler, which Robolectric lacks: print() runs the adapter through
 * start, one layout with the given attributes and one write of all pages into a file, then finish,
 * as the spooler does when the user prints at once. Each job is kept for the run to read.
 */
@Implements(PrintManager.class)
public class ShadowPrintSpooler {
  public static final List<Job> JOBS = new CopyOnWriteArrayList<>();

  public static final class Job {
    public final String name;
    public final PrintAttributes attributes;
    public final File output;
    public volatile PrintDocumentInfo info;
    public volatile String outcome;

    Job(String name, PrintAttributes attributes, File output) {
      this.name = name;
      this.attributes = attributes;
      this.output = output;
    }
  }

  @Implementation protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    try {
      Job job = new Job(name, attributes, File.createTempFile("print-job", ".pdf"));
      JOBS.add(job);
      adapter.onStart();
      adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
        @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
          job.info = info;
          write(job, adapter);
        }
        @Override public void onLayoutFailed(CharSequence error) { end(job, adapter, "layout failed: " + error); }
        @Override public void onLayoutCancelled() { end(job, adapter, "cancelled"); }
      }, new Bundle());
    } catch (IOException error) {
      throw new IllegalStateException(error);
    }
    // Returns null where the platform returns a PrintJob to follow the job, so callers read JOBS
    // instead.
    return null;
  }

  private static void write(Job job, PrintDocumentAdapter adapter) {
    try {
      ParcelFileDescriptor file = ParcelFileDescriptor.open(job.output,
          ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE);
      adapter.onWrite(new PageRange[]{PageRange.ALL_PAGES}, file, new CancellationSignal(),
          new PrintDocumentAdapter.WriteResultCallback() {
            @Override public void onWriteFinished(PageRange[] pages) { close(file); end(job, adapter, "written"); }
            @Override public void onWriteFailed(CharSequence error) { close(file); end(job, adapter, "write failed: " + error); }
            @Override public void onWriteCancelled() { close(file); end(job, adapter, "cancelled"); }
          });
    } catch (IOException error) {
      end(job, adapter, "write failed: " + error.getMessage());
    }
  }

  private static void close(ParcelFileDescriptor file) {
    try { file.close(); } catch (IOException ignored) {}
  }

  private static void end(Job job, PrintDocumentAdapter adapter, String outcome) {
    job.outcome = outcome;
    adapter.onFinish();
  }

  public static void reset() {
    JOBS.clear();
  }
}
