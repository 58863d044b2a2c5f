package win.dailypickle.report.shaded.gson;

import java.io.IOException;

import win.dailypickle.report.shaded.gson.stream.JsonReader;

/**
 * Defines the expected format for a {@code number} for a certain {@link
 * win.dailypickle.report.shaded.gson.reflect.TypeToken}.
 */
public interface ToNumberStrategy {

  /** Reads a {@link Number} from a given {@link JsonReader}. */
  public Number readNumber(JsonReader in) throws IOException;
}
