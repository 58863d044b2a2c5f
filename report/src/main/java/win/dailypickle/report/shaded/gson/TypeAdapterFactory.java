package win.dailypickle.report.shaded.gson;

import win.dailypickle.report.shaded.gson.reflect.TypeToken;

/**
 * Creates type adapters for zero or more type declarations.
 *
 * @see Gson#registerTypeAdapterFactory
 */
public interface TypeAdapterFactory {

  /**
   * Returns a type adapter for {@code type}, or null if this factory doesn't support {@code type}.
   */
  <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type);
}
