package win.dailypickle.report.shaded.gson.internal;

/**
 * Constructs instances of a type.
 *
 * @param <T> the type of object produced by this constructor.
 */
public interface ObjectConstructor<T> {
  /**
   * Takes no arguments, so everything needed to build T is captured beforehand.
   */
  T construct();
}
