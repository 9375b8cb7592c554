/*
 * On class initialization, registers a shared instance under the key "WatermarkSettings.INSET" in
 * the dispatcher's event interface map. Each of the three dispatch methods takes the event set's
 * read lock, walks its entries, and passes each one to the set, cast to the matching synchronous,
 * main-thread or worker-thread listener interface. The lock is released in finally.
 */
package ly.img.android.events;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.manager.ImglyEventDispatcher;

public class $EventCall_WatermarkSettings_INSET implements EventCall {
  static {ImglyEventDispatcher.eventInterfaces.put("WatermarkSettings.INSET", new $EventCall_WatermarkSettings_INSET());}
  /**
   * The dispatch methods cast the event set itself to these interfaces, not its entries, so the
   * set must implement whichever interface matches the path being called.
   */
  public interface Synchrony<T> {
    void $callEvent_WatermarkSettings_INSET(T obj, boolean isDirect);
  }

  public interface WorkerThread<T> {
    void $callEvent_WatermarkSettings_INSET_WORKER_THREAD(T obj, boolean isDirect);
  }

  public interface MainThread<T> {
    void $callEvent_WatermarkSettings_INSET_MAIN_TREAD(T obj, boolean isDirect);
  }

  @Override
  public void call(EventSetInterface eventSetInterface, boolean isDirect) {
    // If readLock returns false, this event is skipped for the set, and the finally block with its
    // unlock is never reached.
    if (eventSetInterface.readLock()) {
      try {
        int i = 0;
        Object obj;
        // Entries are read by rising index from 0, and the first null ends the loop, so an empty
        // set produces no calls.
        while ((obj = eventSetInterface.get(i++)) != null) {
          ((Synchrony)eventSetInterface).$callEvent_WatermarkSettings_INSET(obj, isDirect);
        }
      } finally {
        eventSetInterface.readUnlock();
      }
    }
  }
  @Override
  public void callInMainThread(EventSetInterface eventSetInterface, boolean isDirect) {
    if (eventSetInterface.readLock()) {
      try {
        int i = 0;
        Object obj;
        while ((obj = eventSetInterface.get(i++)) != null) {
          ((MainThread)eventSetInterface).$callEvent_WatermarkSettings_INSET_MAIN_TREAD(obj, isDirect);
        }
      } finally {
        eventSetInterface.readUnlock();
      }
    }
  }
  @Override
  public void callOnWorkerThread(EventSetInterface eventSetInterface, boolean isDirect) {
    if (eventSetInterface.readLock()) {
      try {
        int i = 0;
        Object obj;
        while ((obj = eventSetInterface.get(i++)) != null) {
          ((WorkerThread)eventSetInterface).$callEvent_WatermarkSettings_INSET_WORKER_THREAD(obj, isDirect);
        }
      } finally {
        eventSetInterface.readUnlock();
      }
    }
  }
}
