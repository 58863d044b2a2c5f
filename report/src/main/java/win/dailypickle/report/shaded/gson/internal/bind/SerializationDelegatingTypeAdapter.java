package win.dailypickle.report.shaded.gson.internal.bind;

import win.dailypickle.report.shaded.gson.TypeAdapter;

/**
 * Abstract class which exposes additional access for TypeAdapters in this internal package which
 * are only used for serialization or deserialization.
 */
public abstract class SerializationDelegatingTypeAdapter<T> extends TypeAdapter<T> {

  /**
   * For Gson-internal usages only.
   *
   * <p>Resolves the "real" TypeAdapter that should be used for serialization (and possibly
   * deserialization) if this TypeAdapter is involved in serialization or deserialization.
   *
   * <p>For example, consider the {@link TypeAdapters#ENUM} which handles arbitrary enum types and
   * therefore sort of "in-lines" enum adapters for the enum types used. However, for serialization
   * it still must use the reflective adapter (which in turn delegates to it for deserialization
   * though) of the runtime type so that the enum values are serialized according to the used {@link
   * FieldNamingStrategy}, {@link ExclusionStrategy}s etc.
   *
   * <p>If the same adapter is also used for deserialization, then it must return the adapter which
   * performs the deserialization as this type adapter will be involved in deserialization via the
   * not bypassed {@link Gson#getAdapter(TypeToken)}<i></i>accessor.
   */
  public abstract TypeAdapter<T> getSerializationDelegate();
}
