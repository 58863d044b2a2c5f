package win.dailypickle.report.shaded.gson;

import java.lang.reflect.Type;

/**
 * Context for deserialization that is passed to a custom deserializer during invocation of its
 * {@link JsonDeserializer#deserialize(JsonElement, Type, JsonDeserializationContext)} method.
 *
 * <p><b>Here is an example:</b>
 *
 * <pre class="code">
 * // Assume commands of the form: {command:'sort', type:'Ascending', list:[1,9,5]}
 * public class CommandDeserializer implements JsonDeserializer&lt;Command&gt;{
 *   public Command deserialize(JsonElement json, Type classOfT, JsonDeserializationContex context)
 *       throws JsonParseException {
 *     JsonObject obj = json.getAsJsonObject();
 *     String commandName = obj.get("command").getAsString();
 *     Class&lt;?&gt; cmdClass;
 *     if ("sort".equals(commandName) && "Ascending".equals(obj.get("type").getAsString()) {
 *       cmdClass = AscendingSort.class;
 *     } else if ("sort".equals(commandName) && "Descending".equals(obj.get("type").getAsString()) {
 *       cmdClass = DescendingSort.class;
 *     } else {
 *       throw new JsonParseException("Unknown command of " + commandName));
 *     }
 *     return (Command) context.deserialize(obj, cmdClass);
 *   }
 * }
 * </pre>
 */
public interface JsonDeserializationContext {

  /**
   * Invokes default deserialization on the specified object. It should never be invoked on element
   * received as a parameter of the {@link JsonDeserializer#deserialize(JsonElement, Type,
   * JsonDeserializationContext)} method as this will cause an infinite loop of deserializers. Use
   * this method only if you are deserializing a different type; not the type for which your are
   * writing a deserializer for.
   *
   * @param <T> the type of the desired object
   * @param json the parse tree
   * @param typeOfT The type of the Object to deserialize to
   * @return An object of type typeOfT
   * @throws JsonParseException if the parse tree does not contain expected data
   */
  <T> T deserialize(JsonElement json, Type typeOfT) throws JsonParseException;
}
