/*
 * Builds a popup menu for one attachment record: a save item that writes the attachment's data to
 * a file the user picks and, when the attachment's access allows writing its deleted field, a
 * delete item after a separator. The constructor loads the record through the session; if it is
 * not an Attachment the menu stays empty. Saving reports an IOException as an error message event
 * on the session view messenger, and deleting goes through the tray session so a timer or
 * selection on the record is cleared as well.
 */
package syrelor.client.view.tray.menu;

import syrelor.client.controller.LocalSettings;
import syrelor.client.controller.TrackerSession;
import syrelor.client.view.message.RecordEvents;
import syrelor.client.view.tray.TrackerTraySession;
import syrelor.data.id.RecordID;
import syrelor.data.record.Attachment;
import syrelor.data.record.AttachmentData;
import syrelor.data.record.Record;
import syrelor.swing.SwingUtil;
import syrelor.util.CommonImage;
import syrelor.util.CommonString;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * SyreLor simple tasks and issue tracking program.
 * Provides a popup menu for an attachment: save it to disk or delete it.
 */
public class AttachmentMenu extends JPopupMenu {
  /**
   * Owner of the file chooser and confirm dialogs.
   */
  private Component parentComponent;
  private RecordID recordID;
  /**
   * Null when the loaded record is not an attachment.
   */
  private Attachment attachment;

  /**
   * Class constructor specifying the attachment of the menu.
   */
  public AttachmentMenu(Component parentComponent, RecordID recordID) {
    TrackerSession session = TrackerSession.getInstance();

    this.parentComponent = parentComponent;
    this.recordID = recordID;
    Record record = session.getRecord(recordID);
    // A missing or non-attachment record returns here, leaving a menu with no items and attachment
    // null.
    if (!(record instanceof Attachment)) {
      return;
    }
    attachment = (Attachment) record;
    // Access is set before canWriteField below so that check uses this record's access.
    attachment.setTrackerDataObjectAccess(session.getAccess(recordID));

    // The actions are field initializers, which run before this constructor body, so they already
    // exist here.
    JMenuItem saveItem = new JMenuItem(saveAction);
    // A mnemonic is optional; without one the item keeps none.
    if (CommonString.MENU_RECORD_SAVE.mnemonic() != null) {
      saveItem.setMnemonic(CommonString.MENU_RECORD_SAVE.mnemonic());
    }
    add(saveItem);

    // Delete is offered only when the deleted field is writable under the access just set.
    if (attachment.canWriteField(Record.RECORD_DELETED)) {
      addSeparator();
      JMenuItem deleteItem = new JMenuItem(deleteAction);
      if (CommonString.MENU_RECORD_DELETE.mnemonic() != null) {
        deleteItem.setMnemonic(CommonString.MENU_RECORD_DELETE.mnemonic());
      }
      add(deleteItem);
    }
  }

  /***************************************************************************
   Action Handlers
   **************************************************************************/

  Action saveAction = new AbstractAction(CommonString.MENU_RECORD_SAVE.menuText(), CommonImage.BUTTON_SAVE.imageIcon()) {
    public void actionPerformed(ActionEvent event) {
      // Start in the last save location
      File startDirectory = new File(".");
      // The last directory is used only when it is non-empty and still an existing directory;
      // otherwise the chooser opens in the working directory.
      String directoryName = LocalSettings.get(LocalSettings.Setting.LAST_SAVE_DIRECTORY);
      if (directoryName != null && directoryName.length() > 0 && new File(directoryName).isDirectory()) {
        startDirectory = new File(directoryName);
      }

      JFileChooser chooser = new JFileChooser(startDirectory);
      // Only the last part of the stored name is kept, so for example "docs/report.txt" is
      // suggested as report.txt in the start directory.
      chooser.setSelectedFile(new File(startDirectory, new File(attachment.getName()).getName()));
      // Cancelling or closing the chooser, or approving with no file, writes nothing.
      if (chooser.showSaveDialog(parentComponent) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
        File file = chooser.getSelectedFile();
        // The directory is remembered as soon as the user approves, even if the write then fails.
        if (file.getParentFile() != null) {
          LocalSettings.put(LocalSettings.Setting.LAST_SAVE_DIRECTORY, file.getParentFile().getAbsolutePath());
        }
        // The data is fetched only after the user has chosen a file.
        AttachmentData data = TrackerSession.getInstance().getAttachmentData(attachment.getAttachmentDataID());
        // The stream truncates an existing file and is closed by try-with-resources even when the
        // write fails.
        try (FileOutputStream outputFile = new FileOutputStream(file)) {
          outputFile.write(data.getData());
        } catch (IOException ex) {
          // The failure goes out as an event about this attachment, carrying the exception
          // message.
          TrackerSession.getInstance().getSessionViewMessenger()
              .fireViewEvent(new RecordEvents.ErrorMessageEvent(AttachmentMenu.this, attachment, ex.getMessage()));
        }
      }
    }
  };

  Action deleteAction = new AbstractAction(CommonString.MENU_RECORD_DELETE.menuText(), CommonImage.BUTTON_DELETE.imageIcon()) {
    public void actionPerformed(ActionEvent event) {
      // Only a yes answer deletes; no, cancel or closing the dialog leaves the record.
      if (JOptionPane.showConfirmDialog(parentComponent,
          SwingUtil.createWrappedText(CommonString.MESSAGE_ATTACHMENT_CONFIRM_DELETE.text())) == JOptionPane.YES_OPTION) {
        // Deleting through the tray session stops a running timer and clears the selection when
        // they refer to this record.
        TrackerTraySession.getInstance().deleteRecord(recordID);
      }
    }
  };
}
