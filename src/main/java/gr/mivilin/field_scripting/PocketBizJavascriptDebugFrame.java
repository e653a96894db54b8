/*
 * A Rhino debug frame whose only active hook is onExceptionThrown, which rethrows script errors as
 * new throwables; the other four callbacks do nothing.
 */
package gr.mivilin.field_scripting;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.debug.DebugFrame;

public class PocketBizJavascriptDebugFrame implements DebugFrame{
    
    public void onExceptionThrown(Context cx, Throwable ex) {
    	//rethrow evaluator errors with the debugger context data as source name, and Ecma errors as plain errors
    	if(ex instanceof EvaluatorException){
    		EvaluatorException evaluatorException = (EvaluatorException)ex;
    		// The new exception keeps the line number, source line and column, but its source name
    		// comes from the context's debugger data; String.valueOf yields "null" when no data is
    		// set.
    		throw new EvaluatorException(ex.getLocalizedMessage(),String.valueOf(cx.getDebuggerContextData()),evaluatorException.lineNumber(),evaluatorException.lineSource(),evaluatorException.columnNumber()); 
    	}else if(ex instanceof EcmaError){
    		// Only the error details go into a plain java.lang.Error, so the script position is
    		// lost. Any other exception type makes this method return normally.
    		throw new Error(((EcmaError)ex).details());
    	}
    }

    public void onEnter(Context cx, Scriptable activation, Scriptable thisObj, Object[] args) {
    }

    public void onExit(Context cx, boolean byThrow, Object resultOrException) {
    }

    public void onLineChange(Context cx, int lineno) {
    }

    public void onDebuggerStatement(Context cx) {
    }
}
