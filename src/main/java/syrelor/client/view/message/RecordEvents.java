package syrelor.client.view.message;

import syrelor.data.id.RecordID;
import syrelor.data.record.Record;

/**
 * SyreLor simple tasks and issue tracking program.
 * Record events
 *
 * Events about records: saved, created, deleted, (re)loaded, duplicated, and
 * error messages about a record.
 */
public class RecordEvents {
  public static class RecordEvent extends ViewEvent {
    public final Record record;

    public RecordEvent(Object source, Record record) {
      super(source);
      this.record = record;
    }
  }

  public static class ErrorMessageEvent extends RecordEvent {
    public final String message;

    public ErrorMessageEvent(Object source, Record record, String message) {
      super(source, record);
      this.message = message;
    }
  }

  /** The record as it was passed to save (ID null when new) and the ID it was saved under. */
  public static class SavedRecordEvent extends RecordEvent {
    public final RecordID recordID;

    public SavedRecordEvent(Object source, Record record, RecordID recordID) {
      super(source, record);
      this.recordID = recordID;
    }
  }

  public static class CreateRecordEvent extends RecordEvent {
    public CreateRecordEvent(Object source, Record record) {
      super(source, record);
    }
  }

  public static class DeleteRecordEvent extends RecordEvent {
    public DeleteRecordEvent(Object source, Record record) {
      super(source, record);
    }
  }

  public static class LoadedRecordEvent extends RecordEvent {
    public LoadedRecordEvent(Object source, Record record) {
      super(source, record);
    }
  }

  public static class DuplicateRecordEvent extends RecordEvent {
    public DuplicateRecordEvent(Object source, Record record) {
      super(source, record);
    }
  }
}
