package gr.mivilin.field_scripting;

import org.mozilla.javascript.BaseFunction;

/**
 * A function object that a script can call, e.g. SF.showAlert(...): ScriptingFunctions hands one
 * out for each of its method names, and Rhino runs it through call(Context, Scriptable,
 * Scriptable, Object[]), which the subclass overrides.
 */
public abstract class Functions extends BaseFunction {
	private static final long serialVersionUID = 1L;
}
