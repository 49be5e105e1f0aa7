package syrelor.client.view.message;

import java.util.EventObject;

/**
 * SyreLor simple tasks and issue tracking program.
 * View event
 *
 * Base class of all events passed between the views through a view messenger.
 */
public class ViewEvent extends EventObject {
  public ViewEvent(Object source) {
    super(source);
  }
}
