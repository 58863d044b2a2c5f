package win.dailypickle.report.shaded.gson;

/**
 * Defines the expected interface for deciding which fields are to be skipped during serialization
 * and deserialization.
 */
public interface ExclusionStrategy {

  /**
   * Returns {@code true} to skip the field from serialization and deserialization.
   *
   * @param f the field object that is under test
   * @return true if the field should be ignored; otherwise false
   */
  @SuppressWarnings("unused")
  public boolean shouldSkipField(FieldAttributes f);

  /**
   * Returns {@code true} to skip the class from serialization and deserialization.
   *
   * @param clazz the class object that is under test
   * @return true if the class should be ignored; otherwise false
   */
  @SuppressWarnings("unused")
  public boolean shouldSkipClass(Class<?> clazz);
}
