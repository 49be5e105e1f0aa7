/*
 * Static registry from ModelKey to TrackerModel, where the first key registered becomes the
 * default used for null lookups. clearRegistrations closes each model, empties the map and clears
 * the default, so a later registration sets a new default.
 */
package syrelor.server.persistence;

import syrelor.data.access.ModelKey;
import syrelor.server.TrackerModel;

import java.util.HashMap;
import java.util.Map;

public class TrackerModelRegistration {
  private static Map<ModelKey, TrackerModel> models = new HashMap<ModelKey, TrackerModel>();
  private static ModelKey defaultKey = null;

  public static void clearRegistrations() {
    for (TrackerModel model : models.values()) { model.close(); }
    models.clear();
    defaultKey = null;
  }
  public static ModelKey registerTrackerModel(ModelKey key, TrackerModel model) {
    // A null key is replaced by one built from the current millisecond time, and that key is
    // returned to the caller.
    if (key == null) key = new ModelKey("$" + System.currentTimeMillis());
    if (defaultKey == null) defaultKey = key;
    models.put(key, model);
    return key;
  }
  
  public static TrackerModel getTrackerModel(ModelKey key) {
    return models.get(key != null ? key : defaultKey);
  }
}
