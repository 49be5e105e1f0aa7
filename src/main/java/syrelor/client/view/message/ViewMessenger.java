package syrelor.client.view.message;

import java.util.ArrayList;
import java.util.List;

/**
 * SyreLor simple tasks and issue tracking program.
 * View messenger
 *
 * Delivers view events to the registered listeners synchronously, in the
 * thread of the caller. Listeners may add or remove listeners while an event
 * is delivered; a listener registered twice is called once.
 */
public class ViewMessenger {
  private final List<ViewListener> listeners = new ArrayList<ViewListener>();

  public synchronized void addViewListener(ViewListener listener) {
    if (listener != null && !listeners.contains(listener)) {
      listeners.add(listener);
    }
  }

  public synchronized void removeViewListener(ViewListener listener) {
    listeners.remove(listener);
  }

  public void fireViewEvent(ViewEvent event) {
    ViewListener[] copy;
    synchronized (this) {
      copy = listeners.toArray(new ViewListener[listeners.size()]);
    }
    for (ViewListener listener : copy) {
      listener.handleViewEvent(event);
    }
  }
}
