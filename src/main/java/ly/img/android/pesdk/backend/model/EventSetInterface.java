package ly.img.android.pesdk.backend.model;

/**
 * A set of event subscribers. It also implements the Synchrony, MainThread and WorkerThread interfaces of the events it listens to.
 */
public interface EventSetInterface {
  /**
   * @return false if the set is not to be read now, then the event is not called.
   */
  boolean readLock();

  void readUnlock();

  /**
   * @return the subscriber at the index, or null after the last one.
   */
  Object get(int index);
}
