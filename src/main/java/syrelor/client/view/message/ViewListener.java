package syrelor.client.view.message;

import java.util.EventListener;

/**
 * SyreLor simple tasks and issue tracking program.
 * View listener
 *
 * Receives the view events fired on a view messenger.
 */
public interface ViewListener extends EventListener {
  public void handleViewEvent(ViewEvent event);
}
