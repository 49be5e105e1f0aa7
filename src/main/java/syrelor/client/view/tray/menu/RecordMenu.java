/*
 * Builds a context popup for one record, choosing which items to show from the record's type, the
 * current session permissions and the tray timer state. The constructor loads the record and its
 * access data from the session, then adds item groups. The overridden addSeparator and
 * trimSeparator keep empty groups from leaving leading, doubled or trailing separator lines. Each
 * item's action uses the recordID and record fields captured at construction, and either fires a
 * view event through the tray messenger or calls the session or tray session.
 */
package syrelor.client.view.tray.menu;

import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.message.TrayViewEvents;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.data.access.Permission;
import syrelor.data.id.RecordID;
import syrelor.data.record.Issue;
import syrelor.data.record.Iteration;
import syrelor.data.record.Project;
import syrelor.data.record.Record;
import syrelor.data.record.Release;
import syrelor.data.record.Time;
import syrelor.data.record.User;
import syrelor.swing.SwingUtil;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * Provides a popup menu for a specified record.
 */
public class RecordMenu extends JPopupMenu {
  private Component parentComponent;
  private RecordID recordID;
  private Record record;

  /**
   * Class constructor specifying the record of the menu.
   */
  public RecordMenu(Component parentComponent, RecordID recordID) {
    TrackerSession session = TrackerSession.getInstance();

    this.parentComponent = parentComponent;
    this.recordID = recordID;
    this.record = session.getRecord(recordID);
    // Attaches the session's access data for this ID before any items are added, because the
    // delete check below asks the record whether its deleted field is writable.
    this.record.setTrackerDataObjectAccess(session.getAccess(recordID));
    if (recordID != null) {
      record.setTrackerDataObjectAccess(session.getAccess(record.getID()));
    }

    // Groups are added in a fixed order with a separator before each. For example, a non-issue
    // record without delete rights gets Open, a separator, and the skipped doubled separator, then
    // Refresh and a separator. The trailing separator is then trimmed, leaving Open, separator,
    // Refresh.
    addOpenAction();

    // Add timer buttons for issues
    addSeparator();
    addStartTimerAction();
    addStopTimerAction();

    // Record actions
    addSeparator();
    addRefreshAction();

    addSeparator();

    addDuplicateAction();

    // The delete group gets its own separator only when the record allows writing its deleted
    // field; addDeleteAction repeats the same check.
    if (record.canWriteField(Record.RECORD_DELETED)) {
      addSeparator();
      addDeleteAction();
    }

    trimSeparator();
  }

  /**
   * Separator here is JPopupMenu.Separator, the type super.addSeparator inserts, so this check
   * sees separators added earlier by this method.
   */
  @Override
  public void addSeparator() {
    // Don't add a separator if there are no other components
    if (getComponentCount() == 0) {
      return;
    }
    // Don't add two separators next to one another
    else if (getComponent(getComponentCount() - 1) instanceof Separator) {
      return;
    }
    super.addSeparator();
  }

  /**
   * Removes a trailing separator.
   */
  public void trimSeparator() {
    // Don't trim a separator if there are no other components
    if (getComponentCount() == 0) {
      return;
    }
    // Remove trailing separator
    else if (getComponent(getComponentCount() - 1) instanceof Separator) {
      // Removing one component is enough, because addSeparator never puts two separators next to
      // each other.
      remove(getComponentCount() - 1);
    }
  }

  public void addOpenAction() {
    if (record != null) {
      JMenuItem openItem = new JMenuItem(openAction);
      // The mnemonic is tested for null before it is set, because unboxing a null mnemonic in
      // setMnemonic would throw a NullPointerException.
      if (CommonString.MENU_RECORD_OPEN.mnemonic() != null) {
        openItem.setMnemonic(CommonString.MENU_RECORD_OPEN.mnemonic());
      }
      add(openItem);
    }
  }

  public void addRefreshAction() {
    if (record != null) {
      JMenuItem refreshItem = new JMenuItem(refreshAction);
      if (CommonString.MENU_RECORD_REFRESH.mnemonic() != null) {
        refreshItem.setMnemonic(CommonString.MENU_RECORD_REFRESH.mnemonic());
      }
      add(refreshItem);
    }
  }

  public void addDuplicateAction() {
    TrackerSession session = TrackerSession.getInstance();

    // Duplicate is offered only for issues, and only when the session grants CREATE_ISSUES.
    if (record != null && record instanceof Issue && session.hasCurrentPermission(Permission.CREATE_ISSUES)) {
      JMenuItem duplicateItem = new JMenuItem(duplicateAction);
      if (CommonString.MENU_RECORD_DUPLICATE.mnemonic() != null) {
        duplicateItem.setMnemonic(CommonString.MENU_RECORD_DUPLICATE.mnemonic());
      }
      add(duplicateItem);
    }
  }

  public void addDeleteAction() {
    if (record != null && record.canWriteField(Record.RECORD_DELETED)) {
      JMenuItem deleteItem = new JMenuItem(deleteAction);
      if (CommonString.MENU_RECORD_DELETE.mnemonic() != null) {
        deleteItem.setMnemonic(CommonString.MENU_RECORD_DELETE.mnemonic());
      }
      add(deleteItem);
    }
  }

  public void addStartTimerAction() {
    TrackerTraySession traySession = TrackerTraySession.getInstance();
    TrackerSession session = TrackerSession.getInstance();

    // Either time-log permission is enough to offer starting a timer on an issue.
    if (record instanceof Issue && (session.hasCurrentPermission(Permission.CREATE_TIME_LOGS) ||
        session.hasCurrentPermission(Permission.CREATE_OWN_TIME_LOGS))) {
      Issue issue = (Issue) record;
      // Start is shown when no timer runs or it runs on another issue. This is the exact opposite
      // of the stop condition, so an issue's menu shows at most one of the two items.
      // Short-circuiting means getTimerIssue is only read when a timer is active.
      if (!traySession.isTimerActive() || !traySession.getTimerIssue().equals(record.getID())) {
        JMenuItem startItem = new JMenuItem(startTimerAction);
        if (CommonString.MENU_RECORD_START_TIMER.mnemonic() != null) {
          startItem.setMnemonic(CommonString.MENU_RECORD_START_TIMER.mnemonic());
        }
        add(startItem);
      }
    }
  }

  public void addStopTimerAction() {
    TrackerTraySession traySession = TrackerTraySession.getInstance();
    TrackerSession session = TrackerSession.getInstance();

    // Unlike start, stop needs no permission check, only that the running timer belongs to this
    // issue.
    if (record instanceof Issue) {
      Issue issue = (Issue) record;
      if (traySession.isTimerActive() && traySession.getTimerIssue().equals(record.getID())) {
        JMenuItem stopItem = new JMenuItem(stopTimerAction);
        if (CommonString.MENU_RECORD_STOP_TIMER.mnemonic() != null) {
          stopItem.setMnemonic(CommonString.MENU_RECORD_STOP_TIMER.mnemonic());
        }
        add(stopItem);
      }
    }
  }

  /***************************************************************************
   Action Handlers
   **************************************************************************/

  Action openAction = new AbstractAction(CommonString.MENU_RECORD_OPEN.menuText(), CommonImage.BUTTON_NEW.imageIcon()) {
    // Asks the tray view to show this record, passing the menu as the event source.
    public void actionPerformed(ActionEvent event) {
      TrackerTraySession.getInstance().getViewMessenger().fireViewEvent(new TrayViewEvents.
                                        ShowRecordEvent(RecordMenu.this, recordID));
    }
  };

  Action refreshAction = new AbstractAction(CommonString.MENU_RECORD_REFRESH.menuText(), CommonImage.BUTTON_REFRESH.
                                            imageIcon()) {
    public void actionPerformed(ActionEvent event) {
      // Hands this record's ID to the session's clearRecord.
      TrackerSession.getInstance().clearRecord(recordID);
    }
  };

  Action deleteAction = new AbstractAction(CommonString.MENU_RECORD_DELETE.menuText(), CommonImage.BUTTON_DELETE.
      imageIcon()) {
    public void actionPerformed(ActionEvent event) {
      if (recordID != null) {
        String message = null;

        // The confirmation text is picked by the record's runtime type. A record matching none of
        // these types leaves message null, so no dialog appears and nothing is deleted.
        if (record instanceof Time) {
          message = CommonString.MESSAGE_TIME_CONFIRM_DELETE.text();
        }
        else if (record instanceof Issue) {
          message = CommonString.MESSAGE_ISSUE_CONFIRM_DELETE.text();
        }
        else if (record instanceof Project) {
          message = CommonString.MESSAGE_PROJECT_CONFIRM_DELETE.text();
        }
        else if (record instanceof Iteration) {
          message = CommonString.MESSAGE_ITERATION_CONFIRM_DELETE.text();
        }
        else if (record instanceof User) {
          message = CommonString.MESSAGE_USER_CONFIRM_DELETE.text();
        }
        else if (record instanceof Release) {
          message = CommonString.MESSAGE_RELEASE_CONFIRM_DELETE.text();
        }

        if (message != null) {
          // showConfirmDialog offers yes, no and cancel. Only YES_OPTION deletes, so no, cancel or
          // closing the dialog leaves the record untouched.
          if (JOptionPane.showConfirmDialog(parentComponent, SwingUtil.createWrappedText(message)) == JOptionPane.
              YES_OPTION) {
            TrackerSession.getInstance().deleteRecord(recordID);
          }
        }
      }
    }
  };

  Action duplicateAction = new AbstractAction(CommonString.MENU_RECORD_DUPLICATE.menuText(), CommonImage.BUTTON_DUPLICATE.
                                              imageIcon()) {
    public void actionPerformed(ActionEvent event) {
      if (recordID != null) {
        // The create-issue view event is fired before the duplicate event. The duplicate event
        // carries the record fetched again from the session by ID rather than the field read at
        // construction.
        TrackerTraySession.getInstance().getViewMessenger().fireViewEvent(new TrayViewEvents.ShowCreateIssueEvent(RecordMenu.this));
        TrackerTraySession.getInstance().getViewMessenger().fireViewEvent(new RecordEvents.DuplicateRecordEvent(RecordMenu.this, TrackerSession.getInstance().getRecord(RecordMenu.this.recordID)));
      }
    }
  };

  Action startTimerAction = new AbstractAction(CommonString.MENU_RECORD_START_TIMER.menuText(), CommonImage.
                                               BUTTON_START_TIMER.imageIcon()) {
    public void actionPerformed(ActionEvent event) {
      TrackerTraySession traySession = TrackerTraySession.getInstance();

      // Start is only offered when no timer runs or one runs on another issue, so a running timer
      // is stopped first and the click switches the timer to this issue.
      if (traySession.isTimerActive()) {
        traySession.stopTimer();
      }
      traySession.startTimer(record.getID());
    }
  };

  Action stopTimerAction = new AbstractAction(CommonString.MENU_RECORD_STOP_TIMER.menuText(), CommonImage.
                                              BUTTON_STOP_TIMER.imageIcon()) {
    public void actionPerformed(ActionEvent event) {
      TrackerTraySession traySession = TrackerTraySession.getInstance();

      // Stop is only offered while this issue's timer is running.
      traySession.stopTimer();
    }
  };

}
