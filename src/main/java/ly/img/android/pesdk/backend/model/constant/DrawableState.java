package ly.img.android.pesdk.backend.model.constant;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * A drawable state set: ids of {@code android.R.attr} states, negative for a state that is false.
 */
public class DrawableState {
  /**
   * State attribute name, such as {@code state_pressed}, to its {@code android.R.attr} id.
   */
  public static final Map<String, Integer> androidStates = new HashMap<>();

  static {
    for (Field field : android.R.attr.class.getFields()) {
      if (field.getName().startsWith("state_")) {
        try {
          androidStates.put(field.getName(), field.getInt(null));
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        }
      }
    }
  }

  private final int[] stateList;

  public DrawableState(Integer[] states) {
    stateList = new int[states.length];
    for (int i = 0; i < states.length; i++) {
      stateList[i] = states[i];
    }
  }

  public DrawableState(int[] states) {
    stateList = states;
  }

  public int[] getStateList() {
    return stateList;
  }
}
