package ly.img.android.pesdk.backend.model.state.manager;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ly.img.android.pesdk.backend.model.EventCall;
import ly.img.android.pesdk.backend.model.EventSetInterface;

/**
 * Dispatches events by name to the event sets registered for them.
 */
public class ImglyEventDispatcher {
  /**
   * Event name to its call, filled by the static block of each {@code ly.img.android.events.$EventCall_} class.
   */
  public static final Map<String, EventCall> eventInterfaces = new ConcurrentHashMap<>();

  private static final ExecutorService worker = Executors.newSingleThreadExecutor();

  private final Map<String, List<EventSetInterface>> eventSets = new ConcurrentHashMap<>();

  public void register(EventSetInterface eventSet, String... eventNames) {
    for (String eventName : eventNames) {
      loadEventCall(eventName);
      eventSets.computeIfAbsent(eventName, name -> new CopyOnWriteArrayList<>()).add(eventSet);
    }
  }

  public void dispatch(String eventName, boolean isDirect) {
    EventCall eventCall = loadEventCall(eventName);
    List<EventSetInterface> sets = eventSets.get(eventName);
    if (sets == null) {
      return;
    }
    Handler mainHandler = new Handler(Looper.getMainLooper());
    for (EventSetInterface eventSet : sets) {
      eventCall.call(eventSet, isDirect);
      mainHandler.post(() -> eventCall.callInMainThread(eventSet, isDirect));
      worker.execute(() -> eventCall.callOnWorkerThread(eventSet, isDirect));
    }
  }

  private static EventCall loadEventCall(String eventName) {
    EventCall eventCall = eventInterfaces.get(eventName);
    if (eventCall == null) {
      try {
        Class.forName("ly.img.android.events.$EventCall_" + eventName.replace('.', '_'));
      } catch (ClassNotFoundException e) {
        throw new IllegalArgumentException("Unknown event " + eventName, e);
      }
      eventCall = eventInterfaces.get(eventName);
    }
    return eventCall;
  }
}
