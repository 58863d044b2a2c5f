package win.dailypickle.report.shaded.gson.internal;

import java.io.IOException;

import win.dailypickle.report.shaded.gson.stream.JsonReader;

/**
 * {@link win.dailypickle.report.shaded.gson.stream.JsonReader} access not available outside the
 * internal package.
 */
public abstract class JsonReaderInternalAccess {
  /**
   * Volatile, so an instance assigned on one thread is visible to others. It is null until
   * assigned.
   */
  public static volatile JsonReaderInternalAccess INSTANCE;

  public abstract void promoteNameToValue(JsonReader reader) throws IOException;
}
