package win.dailypickle.report.shaded.gson;

/**
 * Strictness settings for lenient/strict JSON parsing.
 *
 * @see win.dailypickle.report.shaded.gson.stream.JsonReader#setStrictness
 * @see win.dailypickle.report.shaded.gson.stream.JsonWriter#setStrictness
 * @see GsonBuilder
 */
public enum Strictness {
  /**
   * The behavior of Gson's default lenient setting
   *
   * <ul>
   *   <li>JSON documents with multiple top level values are accepted. Any trailing data after the
   *       first top level value is ignored.
   *   <li>Numbers may be {@linkplain Double#isNaN() NaNs} or {@link Double#isInfinite() infinities}
   *       represented as {@code NaN} or {@code Infinity}, or either in upper or lower case.
   *   <li><i>(All cases below are specific which are not followed when using {@link #LEGACY_STRICT})
   *       <li>Numbers can start with plus sign.
   *       <li>Numbers can have multiple leading zeros.
   *       <li>Numbers can be fully {@code .3} or {@code 5.} with digit only on one side of {@code
   *           .}
   * </ul>
   */
  LENIENT,
  /**
   * The behavior of Gson's legacy strict setting
   *
   * <p>Strictness setting {@code LEGACY_STRICT} is lenient for multiple top level values.
   */
  LEGACY_STRICT,
  /**
   * This will provide a robust specification for {@code JSON} according to RFC 8259
   *
   * <ul>
   *   <li>Top level can be any value.
   *   <li>Numbers must be finite ( no {@code NaNs} or {@code infinities}).
   * </ul>
   */
  STRICT,
}
