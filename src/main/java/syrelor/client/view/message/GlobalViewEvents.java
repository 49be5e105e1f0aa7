package syrelor.client.view.message;

/**
 * SyreLor simple tasks and issue tracking program.
 * Global view events
 *
 * Events about the whole application: waiting, data transfer and
 * configuration changes.
 */
public class GlobalViewEvents {
  public static class BeginWaitEvent extends ViewEvent {
    public BeginWaitEvent(Object source) {
      super(source);
    }

    // Nesting is counted by the receiver (HourGlassTimer), so every begin counts.
    public boolean isBeginning() {
      return true;
    }
  }

  public static class FinishWaitEvent extends ViewEvent {
    public FinishWaitEvent(Object source) {
      super(source);
    }

    public boolean isFinishing() {
      return true;
    }
  }

  public static class ConfigurationChangeEvent extends ViewEvent {
    public ConfigurationChangeEvent(Object source) {
      super(source);
    }
  }

  public static class ReadDataEvent extends ViewEvent {
    public ReadDataEvent(Object source) {
      super(source);
    }
  }

  public static class ReadDataFinishEvent extends ViewEvent {
    public ReadDataFinishEvent(Object source) {
      super(source);
    }
  }

  public static class WriteDataEvent extends ViewEvent {
    public WriteDataEvent(Object source) {
      super(source);
    }
  }

  public static class WriteDataFinishEvent extends ViewEvent {
    public WriteDataFinishEvent(Object source) {
      super(source);
    }
  }
}
