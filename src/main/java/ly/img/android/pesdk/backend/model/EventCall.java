package ly.img.android.pesdk.backend.model;

/**
 * Calls one event on the subscribers of an {@link EventSetInterface}: at once, in the main thread or on a worker thread.
 */
public interface EventCall {
  void call(EventSetInterface eventSetInterface, boolean isDirect);

  void callInMainThread(EventSetInterface eventSetInterface, boolean isDirect);

  void callOnWorkerThread(EventSetInterface eventSetInterface, boolean isDirect);
}
