package syrelor.client.view.message;

import syrelor.data.id.RecordID;

/**
 * SyreLor simple tasks and issue tracking program.
 * Tray view events
 *
 * Events between the panels of the tray window: select or show a record,
 * show the issue creation tab, issue timer started or stopped.
 */
public class TrayViewEvents {
  public static class SelectRecordEvent extends ViewEvent {
    public final RecordID recordID;

    public SelectRecordEvent(Object source, RecordID recordID) {
      super(source);
      this.recordID = recordID;
    }
  }

  public static class ShowRecordEvent extends ViewEvent {
    public final RecordID recordID;

    public ShowRecordEvent(Object source, RecordID recordID) {
      super(source);
      this.recordID = recordID;
    }
  }

  public static class ShowCreateIssueEvent extends ViewEvent {
    public ShowCreateIssueEvent(Object source) {
      super(source);
    }
  }

  public static class StartTimerEvent extends ViewEvent {
    public StartTimerEvent(Object source) {
      super(source);
    }
  }

  public static class StopTimerEvent extends ViewEvent {
    public StopTimerEvent(Object source) {
      super(source);
    }
  }
}
