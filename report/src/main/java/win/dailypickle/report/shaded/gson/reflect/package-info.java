/**
 * Makes Error Prone report ignored return values of this package's methods.
 */
@CheckReturnValue
package win.dailypickle.report.shaded.gson.reflect;

import com.google.errorprone.annotations.CheckReturnValue;
