package win.dailypickle.report.shaded.gson;

import java.lang.reflect.Type;

/**
 * Interface representing a creator for a specific type {@code T}.
 *
 * <p><b>WARNING:</b> if the type being created is generic, the creator may need to use the {@code
 * type} parameter to return the proper instance.
 *
 * @param <T> the type of object that will be created by this implementation.
 */
public interface InstanceCreator<T> {

  /**
   * Invoked at runtime to create an instance of the type handled by the implementations of this
   * class.
   *
   * @param type the parameterized type of a generic class
   * @return a default instance of type T
   */
  public T createInstance(Type type);
}
