/*
 * Tests that ImglyEventDispatcher sends an event name only to the event sets registered for it.
 * For each readable set, it calls the plain, main-thread and worker-thread callbacks for every
 * subscriber the set returns from get. The tests expect a set whose readLock returns false to get
 * no calls. WatermarkEvents records each call as text: the call, the subscriber, the isDirect flag
 * and the thread. awaitCalls runs the main looper and then waits for the worker calls.
 */
package ly.img.android.pesdk.backend.model.state.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import ly.img.android.events.$EventCall_WatermarkSettings_INSET;
import ly.img.android.events.$EventCall_WatermarkSettings_SIZE;
import ly.img.android.pesdk.backend.model.EventSetInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImglyEventDispatcherTest {

  /**
   * An app's event set for the watermark settings: it records each call with its subscriber, flag and thread.
   */
  static class WatermarkEvents implements EventSetInterface,
      $EventCall_WatermarkSettings_SIZE.Synchrony<String>,
      $EventCall_WatermarkSettings_SIZE.MainThread<String>,
      $EventCall_WatermarkSettings_SIZE.WorkerThread<String>,
      $EventCall_WatermarkSettings_INSET.Synchrony<String>,
      $EventCall_WatermarkSettings_INSET.MainThread<String>,
      $EventCall_WatermarkSettings_INSET.WorkerThread<String> {
    /**
     * A CopyOnWriteArrayList because the worker and main threads add to it while the test thread
     * copies and reads it.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    private final boolean readable;
    private final String[] subscribers;

    WatermarkEvents(boolean readable, String... subscribers) {
      this.readable = readable;
      this.subscribers = subscribers;
    }

    @Override public boolean readLock() { return readable; }
    @Override public void readUnlock() { }
    /**
     * Returns null past the end of the array; with ("a", "b"), index 2 gives null.
     */
    @Override public Object get(int index) { return index < subscribers.length ? subscribers[index] : null; }

    private void record(String call, String subscriber, boolean isDirect) {
      // Threads without a looper, or with any looper but the main one, are tagged "worker".
      boolean main = Looper.myLooper() == Looper.getMainLooper();
      calls.add(call + " " + subscriber + " " + isDirect + (main ? " main" : " worker"));
    }

    @Override public void $callEvent_WatermarkSettings_SIZE(String obj, boolean isDirect) { record("SIZE", obj, isDirect); }
    @Override public void $callEvent_WatermarkSettings_SIZE_MAIN_TREAD(String obj, boolean isDirect) { record("SIZE_MAIN", obj, isDirect); }
    @Override public void $callEvent_WatermarkSettings_SIZE_WORKER_THREAD(String obj, boolean isDirect) { record("SIZE_WORKER", obj, isDirect); }
    @Override public void $callEvent_WatermarkSettings_INSET(String obj, boolean isDirect) { record("INSET", obj, isDirect); }
    @Override public void $callEvent_WatermarkSettings_INSET_MAIN_TREAD(String obj, boolean isDirect) { record("INSET_MAIN", obj, isDirect); }
    @Override public void $callEvent_WatermarkSettings_INSET_WORKER_THREAD(String obj, boolean isDirect) { record("INSET_WORKER", obj, isDirect); }
  }

  private static Set<String> awaitCalls(WatermarkEvents events, int count) throws InterruptedException {
    // Runs the tasks posted to the paused main looper. Then it polls up to 500 × 10 ms = 5 s for
    // the worker thread's calls.
    shadowOf(Looper.getMainLooper()).idle();
    for (int i = 0; i < 500 && events.calls.size() < count; i++) {
      Thread.sleep(10);
    }
    // A set, so that the order across threads does not matter. After a timeout it holds fewer
    // entries, and the caller's equality check fails.
    return new HashSet<>(events.calls);
  }

  @Test
  public void dispatchesAnEventToTheSetsRegisteredForItOnEachThread() throws InterruptedException {
    ImglyEventDispatcher dispatcher = new ImglyEventDispatcher();
    WatermarkEvents sizeEvents = new WatermarkEvents(true, "a", "b");
    WatermarkEvents insetEvents = new WatermarkEvents(true, "c");
    WatermarkEvents lockedEvents = new WatermarkEvents(false, "d");
    dispatcher.register(sizeEvents, "WatermarkSettings.SIZE");
    dispatcher.register(insetEvents, "WatermarkSettings.INSET");
    // Registered for both events but not readable, so the tests expect it to receive no calls.
    dispatcher.register(lockedEvents, "WatermarkSettings.SIZE", "WatermarkSettings.INSET");

    dispatcher.dispatch("WatermarkSettings.SIZE", true);
    // Before the main looper runs, only the direct calls (and maybe the worker's) are made.
    List<String> beforeLooper = new ArrayList<>(sizeEvents.calls);
    // Worker calls are dropped because the worker may or may not have run by this point.
    beforeLooper.removeIf(call -> call.endsWith("worker"));
    // The direct calls run on the test's main thread, in subscriber order, and carry the true
    // flag.
    assertEquals(List.of("SIZE a true main", "SIZE b true main"), beforeLooper);
    assertEquals(Set.of("SIZE a true main", "SIZE b true main", "SIZE_MAIN a true main", "SIZE_MAIN b true main",
        "SIZE_WORKER a true worker", "SIZE_WORKER b true worker"), awaitCalls(sizeEvents, 6));
    assertTrue(insetEvents.calls.isEmpty());

    // The false flag reaches each of the INSET callbacks as isDirect.
    dispatcher.dispatch("WatermarkSettings.INSET", false);
    assertEquals(Set.of("INSET c false main", "INSET_MAIN c false main", "INSET_WORKER c false worker"),
        awaitCalls(insetEvents, 3));
    // Still six, so the INSET dispatch did not reach the SIZE-only set.
    assertEquals(6, sizeEvents.calls.size());
    assertTrue(lockedEvents.calls.isEmpty());
  }
}
