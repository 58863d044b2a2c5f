package win.dailypickle.report.shaded.gson;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

/**
 * A mechanism for naming fields based on some predefined criteria accessible to the strategy.
 *
 * <p>GSON defines pre-defined naming policies in {@link FieldNamingPolicy} to help with naming.
 * If one of these policies is not suitable then this interface should be implemented to provide the
 * custom naming translation.
 */
public interface FieldNamingStrategy {

  /**
   * Returns a translated name for {@code f}. The returned name must not be {@code null} or empty.
   * When deserializing, all targeted field names will be checked with equality using the outcome of
   * {@link String#equals(Object)}.
   *
   * @param f the actual field declaration from a class
   * @return the translated name of the field.
   */
  public String translateName(Field f);

  /**
   * Returns a list with all alternate names of {@code f}, which do not need to be unique.
   *
   * <p>The default implementation returns an empty list.
   *
   * @param f the actual field declaration from a class
   * @return the alternate names of the field.
   */
  default List<String> alternateNames(Field f) {
    // The shared empty list is immutable, so callers must not add to it. Override this method to
    // accept extra JSON names when deserializing. Duplicate names are allowed.
    return Collections.emptyList();
  }
}
