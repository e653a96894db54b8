package gr.mivilin.field_scripting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import gr.mivilin.databasecommunication.InteractingWithDatabaseManager;
import gr.mivilin.databasecommunication.JSONArray;
import gr.mivilin.databasecommunication.JSONObject;
import gr.mivilin.databasecommunication.SqlUtilities;
import gr.mivilin.databasecommunication.UpdateCommand;
import gr.mivilin.extras.ErrorMessageFactoryFieldService;
import gr.mivilin.field_service.R;
import gr.mivilin.field_serviceApplication.FieldServiceApp;
import gr.mivilin.field_serviceDBCommunication.FieldServiceDBCommunicationProperties;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.EvaluatorException;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

/**
 * This class handles the execution of the javascript code held in <code>code</code>
 */

public class ScriptingHandler implements Debugger {
	
	protected Activity activityContext;
	/**
	 * Static and holding only weak references, so queued messages do not keep the Activity or the
	 * ScriptingHandler alive. Each get() returns null once its target is collected.
	 */
	public static class ScriptingMessagehandler extends Handler {

	    protected final WeakReference<Activity> context;
	    protected WeakReference<ScriptingHandler> handlerObject;

	    public ScriptingMessagehandler(Activity c,
				ScriptingHandler form_activity) {
	    	context = new WeakReference<Activity>(c);
		    handlerObject = new WeakReference<ScriptingHandler>(form_activity);
		}

		/**
	     * Handles the messages sent to this handler
	     */
	    @Override
	    public void handleMessage(final Message msg) {
		// Without the activity there is nothing to show a dialog on
		if (context.get() == null) return;
		// The error flag is checked first. A message carrying it is shown as an error regardless
		// of methodName.
		if (msg.getData().getBoolean("error", false)) {
		    showErrorMessage(msg.getData().getString("msg"), context.get(), handlerObject);
		} else if ("showAlertWithOneButton"
			.equalsIgnoreCase(msg.getData().getString("methodName"))) {
			    String okButtonLbl = msg.getData().getString("buttonLabel");
			    showAlertWithOneButton(msg.getData().getString("message"), okButtonLbl, msg.getData().getString("okFunction"));
		}
		else if ("showAlertWithTwoButtons"
			.equalsIgnoreCase(msg.getData().getString("methodName"))) {
			    String okButtonLbl = msg.getData().getString("buttonLabel");
			    String cancelButtonLbl = msg.getData().getString("buttonLabel2");
			    String cancelFunction = msg.getData().getString("cancelFunction");
			    showAlertWithTwoButtons(msg.getData().getString("message"), okButtonLbl,msg.getData().getString("okFunction"),cancelButtonLbl, cancelFunction );
		}
		else if ("showJavascriptDebugDialog"
			.equalsIgnoreCase(msg.getData().getString("methodName"))) {
			    showJavascriptDebugDialog(msg.getData().getString("methodToCall"), (Object[])msg.getData().getSerializable("arguments"), msg.getData().getBoolean("asyncJSExecution"));
		}
	    }
	    
	    protected void showAlertWithOneButton(String alertMessage, String okButtonLbl, final String okFunction){
	    	// A null or blank label falls back to the platform "OK" text.
	    	if (okButtonLbl == null || okButtonLbl.trim().equalsIgnoreCase(""))
			    okButtonLbl = context.get().getString(android.R.string.ok);
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context.get());
	    	builder
	    	.setCancelable(false)
	    	.setMessage(alertMessage)
	    	.setNeutralButton(okButtonLbl, new DialogInterface.OnClickListener() {
	    		public void onClick(final DialogInterface dialog, int id) {
	    			try {
	    			    // The flag is cleared before executeMethod and continueExecution run,
	    			    // because continueExecution returns early while it is true. If
	    			    // executeMethod fails with a script error, it sets the flag again, and the
	    			    // Java method stays blocked.
	    			    dialog.dismiss();
	    			    handlerObject.get().showingDialog = false;
	    				if (okFunction != null){
					    	handlerObject.get().executeMethod(okFunction, new Object[]{});
						    handlerObject.get().continueExecution();
				        }
				        else {
				        	// if no function was provided, then continue execution
				        	handlerObject.get().continueExecution();
				        }
		    		} catch (final Exception e) {
				    	handlerObject.get().showingDialog = false;
					    handlerObject.get().showErrorDialog(e.getMessage());
					}
	    		}	
	    	});
	    	AlertDialog customDialog = builder.create();
			customDialog.show();
	    }
	    
	    protected void showAlertWithTwoButtons(String alertMessage, String okButtonLbl, final String okFunction, String cancelButtonLbl, final String cancelFunction){
	    	if (okButtonLbl == null || okButtonLbl.trim().equalsIgnoreCase(""))
			    okButtonLbl = context.get().getString(android.R.string.ok);
				
			// A null or blank label falls back to the app's Cancel string.
			if (cancelButtonLbl == null || cancelButtonLbl.trim().equalsIgnoreCase(""))
	                    cancelButtonLbl = context.get().getString(R.string.Cancel);
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context.get());
	    	builder
	    	.setCancelable(false)
	    	.setMessage(alertMessage)
	    	.setPositiveButton(okButtonLbl, new DialogInterface.OnClickListener() {
	    		public void onClick(final DialogInterface dialog, int id) {
		    		try {
		    		    dialog.dismiss();
					handlerObject.get().showingDialog = false;
					if (okFunction != null){
					    	handlerObject.get().executeMethod(okFunction, new Object[]{});
						    handlerObject.get().continueExecution();
				        }
				        else {
				        	// if no function was provided, then continue execution
				        	handlerObject.get().continueExecution();
				        }
			    	} catch (final Exception e) {
					handlerObject.get().showingDialog = false;
					handlerObject.get().showErrorDialog(e.getMessage());
				    }
	    		}	
		    })
		    .setNegativeButton(cancelButtonLbl, new DialogInterface.OnClickListener() {
			    public void onClick(final DialogInterface dialog, int id) {
					try {
					    dialog.dismiss();
					    handlerObject.get().showingDialog = false;
					    if (cancelFunction != null){
					    	handlerObject.get().executeMethod(cancelFunction, new Object[]{});
						    handlerObject.get().continueExecution();
				        }
				        else {
				        	// if no function was provided, then continue execution
				        	handlerObject.get().continueExecution();
				        }
					} catch (final Exception e) {
					    handlerObject.get().showingDialog = false;
					    handlerObject.get().showErrorDialog(e.getMessage());
					}
			    }
		    });
	    	AlertDialog customDialog = builder.create();
			customDialog.show();
	    }
	    
	    /**
	     * Shows a debug dialog for javascript code that will be attached to an event
	     * @param methodToCall The name of the javascript method to execute
	     * @param arguments The parameters (array) of the method
	     * @param asyncJSExecution Whether the execution of the request in javascript will be performed asynchronously
	     */
	    public void showJavascriptDebugDialog(final String methodToCall, final Object[] arguments, final boolean asyncJSExecution){
	    	AlertDialog.Builder builder = new AlertDialog.Builder(context.get());
	        LayoutInflater inflater = (LayoutInflater) context.get().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	        final View layout = inflater.inflate(R.layout.javascript_debug_dialog, null);
	        
	        builder.setView(layout);
	        
	        EditText t = (EditText) layout.findViewById(R.id.JavascriptSourceToDebugEditText);
	        
	        t.setText(handlerObject.get().mCodeToDebug);
	        t.addTextChangedListener(new JavascriptEditTextWatcher());
	        
	        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	            };
	        });
	        
	        builder.setNeutralButton(R.string.SaveLbl, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                try {
						// Unlike executeScriptButtonClickListener, nothing is written to
						// tblCodeUnits here. The edited text only replaces code in memory, and
						// both buttons do this.
						handlerObject.get().code = handlerObject.get().mCodeToDebug;
						executeJavascript(methodToCall, arguments, asyncJSExecution);
					} catch (Exception e) {
						e.printStackTrace();
						handlerObject.get().showErrorDialog(e.getMessage());
					}
	            };
	        });
	        
	        builder.setPositiveButton(R.string.ExecuteLbl, new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
	                dialog.dismiss();
	                try {
						handlerObject.get().code = handlerObject.get().mCodeToDebug;
						executeJavascript(methodToCall, arguments, asyncJSExecution);
					} catch (Exception e) {
						e.printStackTrace();
						handlerObject.get().showErrorDialog(e.getMessage());
					}
	            };
	        });
	        
	        AlertDialog alertDialog = builder.create();
	        alertDialog.show();
	    }
	    
	    protected void executeJavascript(String javascriptMethodToCall, Object[] arguments, boolean asyncJSExecution) throws Exception{
	        if (asyncJSExecution) {
				handlerObject.get().executeJavascriptLogicAsync(javascriptMethodToCall, arguments);		
			}
			else {
				handlerObject.get().executeJavascriptLogic(javascriptMethodToCall, arguments);
			}
	        
	    }
	    
	    /**
		 * This class handles the editing of the javascript source code that must be debugged
		 */
		private class JavascriptEditTextWatcher implements TextWatcher {
			public JavascriptEditTextWatcher() {
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Fires on every keystroke, so mCodeToDebug always holds the full current text of
				// the editor.
				handlerObject.get().mCodeToDebug = s.toString();
			}

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		}

	}
	
	
	protected ScriptingMessagehandler scriptingHandler;
	
	public ScriptingMessagehandler getScriptingHandler() { return scriptingHandler; }
	
	protected String code;
	protected String errorMessage;
	protected String method;
	protected Object classObj;
	protected ExecuteScript task;
    private ScriptableObject scope;
    protected boolean showingDialog;
    private Object jsResult;
    private Object[] javaMethodParameters;
	private Class[] javaMethodParametersClass;
	protected String[][] replacedTokens;
	private boolean hasAlreadyExecutedOnce;
	
	//Form ID when in form scripting is used
	private int mSurveyID;
	//This member is intended to be used during debugging and represents the
	//current javascript code text
	private String mCodeToDebug;
	
	//Codeunits table code unit id needed for database updates
	private String mCodeUnitID;

	/**
	 * Sets the parameters passed to the java method that is called after the script has been executed
	 * @param params The parameters of the java method
	 */
	public void setJavaMethodParameters(Object ...params){
		// Parameter types are taken from the runtime classes, and getMethod matches declared types
		// exactly. An Integer argument will not find a method declared with int, and a null
		// element throws NullPointerException here.
		javaMethodParameters = params;
		javaMethodParametersClass = new Class[javaMethodParameters.length];
		for (int i = 0; i < javaMethodParameters.length; i++){
			javaMethodParametersClass[i] = javaMethodParameters[i].getClass();
		}
	}

	/**
	 * Class ctor
	 */
	public ScriptingHandler(Activity context) {
		activityContext = context;
	}
	
	/**
	 * Executes the text in code
	 */
	public void execute() {
		// Every Context.enter must be matched by Context.exit on the same thread, which the
		// finally block ensures.
		final Context cx = Context.enter();
		
		// Optimization level -1 runs Rhino in interpreted mode. The Debugger set below only
		// receives frames for interpreted code, and Android cannot load the JVM bytecode that
		// compiled mode generates.
		cx.setOptimizationLevel(-1);
		
		try {
	        scope = cx.initStandardObjects();	
	        
	        ScriptingFunctions sf = new ScriptingFunctions();
	        
	        sf.setContext(activityContext);
	        sf.setHandler(ScriptingHandler.this);
	        
	        Object wrappedOut = cx.javaToJS(sf, scope);
	        ScriptableObject.putProperty(scope, "SF", wrappedOut);
	        
	        // The debugger must be set before compiling, so that getFrame is asked for a frame for
	        // each script and function.
	        cx.setDebugger(this, "");
	        Script script = cx.compileString(code, "", 1, null);
	        script.exec(cx, scope);
		} catch (final EvaluatorException ee) {
			ee.printStackTrace();
			// Setting showingDialog blocks continueExecution until an alert button clears it.
			showingDialog = true;
			showErrorDialog(createErrorMsg(ee));
		} catch (final Error err) {
			err.printStackTrace();
			showingDialog = true;
			showErrorDialog(createErrorMsg(err));
		} catch (final Exception ex) {
			ex.printStackTrace();
			showErrorDialog(ex.getMessage());
		} finally {
            Context.exit();
        }
	}
	
	/**
	 * Executes the method specified by <code>methodName</code>. The parameters of the method
	 * are provided (as an object array) in <code>args</code>.<br/>
	 * <b>Note:</b> This is a blocking call (returns only when the methodName has finished executing),
	 * so it needs to run inside a separate thread when used in the Mobile client.
	 *  
	 * @param methodName The name of the method to execute.
	 * @param args The parameters (array) of the method.
	 * @return <code>null</code> on error or when the method returns void<br/>
	 * the result of the javascript method when the method is executed successfully 
	 */
	public Object executeMethod(String methodName, final Object[] args) {
		errorMessage = null;
		// Every Context.enter must be matched by Context.exit on the same thread, which the
		// finally block ensures.
		final Context cx = Context.enter();
		
		cx.setOptimizationLevel(-1);
		
		try {
	        // Every call builds a fresh scope and re-evaluates the whole code, so global variables
	        // set by an earlier call do not survive into this one.
	        scope = cx.initStandardObjects();	
	        
	        ScriptingFunctions sf = new ScriptingFunctions();
	        
	        sf.setContext(activityContext);
	        sf.setHandler(ScriptingHandler.this);
	        
	        Object wrappedOut = cx.javaToJS(sf, scope);
	        ScriptableObject.putProperty(scope, "SF", wrappedOut);
	        
	        cx.setDebugger(this, "");
	        cx.evaluateString(scope, code, "", 1, null);
	        
	        // Rhino's get returns Scriptable.NOT_FOUND, not null, for a missing name, so the has()
	        // check below is what catches an undefined function. A name bound to a non-function
	        // makes the cast below throw ClassCastException, which the Exception branch handles.
	        Object fObj = scope.get(methodName, scope);
	        
	        if (fObj == null)
	            return null;
	           
	        if (!scope.has(methodName, scope)){
	            return null;
	        }
	        
	        Function f  = (Function) scope.get(methodName, scope);
	        // The call of the javascript function 
			Object result = f.call(cx, scope, scope, args);
			
			if(result instanceof Undefined)
			    return null;

			// Only Double and String results are passed on, both as text. A number that arrives as
			// Double 3.0 becomes "3.0". Any other type, such as a boolean or an object, is
			// reported through the Exception branch, and the method returns null.
			final String transformedResult;
			if(result instanceof Double)
			    transformedResult = String.valueOf(result);
			else if(result instanceof String)
			    transformedResult = (String)result;
			else
			    throw new Exception("Result type is not recognised");
			
			// jsResult is assigned only on this path. An undefined result or an error leaves it
			// holding the previous value.
			jsResult = transformedResult;
			
			return transformedResult;
        }
        catch (final EvaluatorException ee) {
			ee.printStackTrace();
			showingDialog = true;
			showErrorDialog(createErrorMsg(ee));
			return null;
		} catch (final Error err) {
			err.printStackTrace();
			showingDialog = true;
			showErrorDialog(createErrorMsg(err));
			return null;
		} catch (final Exception ex) {
			ex.printStackTrace();
			errorMessage = ex.getMessage();
			showErrorDialog(ex.getMessage());
			return null;
		} finally {
            Context.exit();
        }
	}
	
	/**
	 * Creates a detailed response message taking into account the different types of errors that could have
	 * occurred during execution of a form's javascript logic
	 * @param exception The exception to use as a source to create the error message
	 * 
	 */
	private String createErrorMsg(final Throwable exception){
		final ErrorMessageFactoryFieldService message = new ErrorMessageFactoryFieldService(activityContext, false);
		//Always use this prior to createErrorMessage call
		message.setCallingActivity(ScriptingHandler.class);
    	// This is always "executeMethod", including when the error came from execute().
    	message.setCallingMethod("executeMethod");
    	String displayErrorMessage = "";
		
		// If it's an Error
		if(exception instanceof Error){
			displayErrorMessage = message
			.createErrorMessage(exception);
		}
		else{
			final String exceptionMessage = exception.getLocalizedMessage();
			
			// The resource string takes the line number and line source of the failing script. It
			// is passed through Html.fromHtml, so markup in the resource is rendered. lineSource
			// can be null when Rhino cannot recover it.
			displayErrorMessage = message.createErrorMessage(exceptionMessage
					+ "\n"
					+ Html
							.fromHtml(activityContext.getString(R.string.ScriptingEvaluationError, new Object[]{
										((EvaluatorException) exception).lineNumber(),
										((EvaluatorException) exception).lineSource(),																					
							})));
		}
		
		return displayErrorMessage;
	}
	
	/**
	 * Shows an error message to the user with the given message
	 * @param message The error message
	 */
	public void showErrorDialog(String message){
		// Goes through the Handler so the dialog is built on its thread, even when called from a
		// background task. The Handler must be set before any error can be shown.
		final Message msg1 = scriptingHandler.obtainMessage();
		final Bundle bndl1 = new Bundle();
		bndl1.putBoolean("error", true);
		bndl1.putString("msg", message);
		msg1.setData(bndl1);
		scriptingHandler.sendMessage(msg1);
	}
	
	/**
	 * Sends a message to the message handler to show the javascript debug dialog on screen
	 * @param methodToCall The name of the method to execute.
	 * @param arguments The parameters (array) of the method.
	 * @param asyncJSExecution Whether the execution of the request in javascript will be performed asynchronously
	 */
	public void showDialog(final String methodToCall, final Object[] arguments, final boolean asyncJSExecution){
		final Message msg = scriptingHandler.obtainMessage();
		final Bundle bndl = new Bundle();
		bndl.putString("methodName", "showJavascriptDebugDialog");
		bndl.putString("methodToCall", methodToCall);
		bndl.putSerializable("arguments", arguments);
		bndl.putBoolean("asyncJSExecution", asyncJSExecution);
		msg.setData(bndl);
		scriptingHandler.sendMessage(msg);
	}
	
	private void showJavascriptDebugDialog(final String methodToCall, final Object[] arguments){
		AlertDialog.Builder builder = new AlertDialog.Builder(activityContext);
        LayoutInflater inflater = (LayoutInflater) activityContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.javascript_debug_dialog, null);
        
        builder.setView(layout);
        
        EditText t = (EditText) layout.findViewById(R.id.JavascriptSourceToDebugEditText);
        
        t.setText(mCodeToDebug);
        t.addTextChangedListener(new JavascriptEditTextWatcher());
        
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            };
        });
        
        builder.setNeutralButton(R.string.SubmitBtnText, new executeScriptButtonClickListener(methodToCall, arguments, true));
        
        builder.setPositiveButton(R.string.ExecuteBtbLabel, new executeScriptButtonClickListener(methodToCall, arguments, false));
        
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
	}
	
	/**
	 * Gets a <b>modifiable</b> (transient) field value for the specified key.<br/> 
	 * <b>Note:</b> This implementation only reports that the key is not recognised;
	 * it is here to prevent from breaking execution of form scripting for unrecognized methods.   
	 * @param key	The key of the control to get the value from
	 * @return		<b>null</b> in this implementation
	 */
	protected Object getFormValueByKey(final String key){
		showErrorDialog("The specified key is not recognised in the current form");
		return null;
	}
	
	/**
	 * Executes the given javascript method for an event and continues execution if it returned a result
	 * @param eventCodeunit The name of the javascript method to execute
	 * @param args The parameters (array) of the method
	 */
	protected void callCustomEvent(String eventCodeunit, Object[] args) {
		// A null event name does nothing, and no Java method is called.
		if (eventCodeunit == null) return;
		       
	    jsResult = executeMethod(eventCodeunit, args);
	    try{
	        // Continues only when this call returned a String or Double result.
	        if (jsResult != null)
                continueExecution();
	    }catch(final Exception ex){
	        ex.printStackTrace();
	    }
	}
	
	/**
	 * Creates the the sql that will be used to retrieve the javascript module codeunit with the given name
	 * @param codeUnitName The name of the codeunit
	 * @return The sql to use
	 */
	private String createSqlForCodeUnits(final String codeUnitName) {
		// Quotes are doubled so that the name stays inside the sql string literal
		return "SELECT CUCode,CodeUnitID FROM tblCodeUnits WHERE (CULanguage = 'javascript') AND (CUInactive = 0) AND (CUName = '" + String.valueOf(codeUnitName).replace("'", "''") + "') AND (CUType = 'MODULE')";
	}

	/**
	 * Retrieves from the codeunits the script that will be executed
	 * @param formID The name of the codeunit to use
	 * @param javascriptMethodToCall The name of the javascript method to execute
	 * @param arguments The parameters (array) of the javascript method
	 * @param puObject The object whose java method is called when no javascript logic is found or after it has run
	 * @param methodName The name of the java method of puObject to call
	 */
	public void getScriptAndExecute(final String formID, final String javascriptMethodToCall, final Object[] arguments, final Object puObject, final String methodName) {
		 // Execute the script only if it hasn't already been called
		if (!hasAlreadyExecutedOnce){
			new GetCodeUnitsForForm(puObject, methodName, javascriptMethodToCall, arguments).execute(new String[]{formID});
		}
		else{//if already executed once, just execute it
		    try{
				if (code == null){
					callJavaMethod(classObj, method);
				}
				else{
					jsResult = executeMethod(javascriptMethodToCall, arguments);
					continueExecution();
				}
		    }catch(final Exception ex){
		        ex.printStackTrace();
		        showErrorDialog(ex.getMessage());
		    }
		}
	}
	
	/**
	 * Executes the javascript logic if it exists (i.e: code codeunit not empty)
	 * @param javascriptMethodToCall The name of the javascript method to execute
	 * @param arguments The arugment of the method to execute
	 * @throws Exception 
	 */
	private void executeJavascriptLogic(final String javascriptMethodToCall, final Object[] arguments) throws Exception{
		if (replacedTokens != null && replacedTokens.length != 0){
			// Each token is {search, replacement}, replaced literally at every occurrence. For
			// {"$ID", "42"}, "get($ID)" becomes "get(42)". The result is written back to code, so
			// later calls start from the replaced text.
			for (final String[] token : replacedTokens){
				if (token[0] != null && token[1] != null){
					code = code.replace(token[0], token[1]);
				}
			}
		}
		
		jsResult = executeMethod(javascriptMethodToCall, arguments);
		continueExecution();
	}
	
	/**
	 * Updates the codeunit used in the view for debug purposes
	 * @param puObject The activity used for the database update
	 */
	public void updateTblCodeUnits(final Activity puObject){
		try{
			String[][] fieldEquals = new String[1][2];
			//The name of the field to be used
			fieldEquals[0][0] = "CUCode";
			//Holds the code to be updated 
			fieldEquals[0][1] = mCodeToDebug;
			
			// mCodeUnitID is written into the WHERE clause unquoted. It is set only after
			// GetCodeUnitsForForm has loaded a code unit, and is otherwise null.
			String WHERE = "CodeUnitID=" + mCodeUnitID;
			
			InteractingWithDatabaseManager.executeGeneralSingleUpdateCommandOffline(puObject, new UpdateCommand("tblCodeUnits", fieldEquals, WHERE), new FieldServiceDBCommunicationProperties(puObject));
		}catch (final Exception ex){
			ex.printStackTrace();
			showErrorDialog(ex.getLocalizedMessage());
		}
	}
	
	/**
     * Executes the current code (if any) in the background. If no code is set, executes the standard
     * Java Logic by calling the given method of classObj
     * @param javascriptMethodToCall The name of the javascript method to execute
     * @param arguments The arguments of the javascript method
     * @param classObj The object whose java method will be called
     * @param method The name of the java method to call
     */
    public void getScriptAndExecuteInBackGround(final String javascriptMethodToCall, final Object[] arguments, final Object classObj, final String method) {
        try{
        	this.classObj = classObj;
        	this.method = method;
        	
        	// Only text that begins exactly with "debugger;", with no leading whitespace, opens
        	// the editor instead of running.
        	if (code != null && code.startsWith("debugger;")){
        		mCodeToDebug = code;
        		
        		showDialog(javascriptMethodToCall, arguments, true);
        	}
        	else if (code == null)
	        callJavaMethod(this.classObj, this.method);
	        else{
	    		executeJavascriptLogicAsync(javascriptMethodToCall, arguments);
	    	}
        }catch(final Exception ex){
            ex.printStackTrace();
            showErrorDialog(ex.getMessage());
        }
    }
    
    
    
	/**
	 * Handles the buttons of the debug dialog: optionally saves the edited script
	 * and then executes it
	 */
	
	public class executeScriptButtonClickListener implements DialogInterface.OnClickListener {

		private String mjavascriptMethodToCall;
		private Object[] marguments;
		private boolean mModifiedSciptShouldBeSaved;
		
		public executeScriptButtonClickListener(final String javascriptMethodToCall, final Object[] arguments, final boolean modifiedSciptShouldBeSaved) { 
			mjavascriptMethodToCall =  javascriptMethodToCall;
			marguments = arguments;
			mModifiedSciptShouldBeSaved = modifiedSciptShouldBeSaved;
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				dialog.dismiss();
				
				// The neutral button writes the edited text to tblCodeUnits before running. The
				// positive button only runs it. Both replace code, so later calls use the edited
				// text.
				if (mModifiedSciptShouldBeSaved){
					updateTblCodeUnits(activityContext);
				}
				
				code = mCodeToDebug;
				executeJavascriptLogic(mjavascriptMethodToCall, marguments);
			} catch (Exception e) {
				e.printStackTrace();
				showErrorDialog(e.getMessage());
			}
		}
	}
	
	
	private class ExecuteScript extends AsyncTask<Object, Void, Object> {
		@Override
		protected Object doInBackground(Object... arg) {
            // Runs off the UI thread. Errors raised inside executeMethod reach the screen through
            // showErrorDialog's Handler message, not directly.
            return executeMethod(arg[0].toString(), (Object[]) arg[1]);
		}
				
		/**
		 * Runs on the UI thread after doInBackground. The error dialog is queued, and
		 * continueExecution still runs with the null result.
		 */
		protected void onPostExecute(Object result) {
		    try{
		    	//If the method does not have a string return value and the execution failed
		    	if (result == null && errorMessage != null){
		    		showErrorDialog(errorMessage);
		    	}
		    	
		        jsResult = result;
		        continueExecution();
		    }catch(final Exception ex){
		        ex.printStackTrace();
		        showErrorDialog(ex.getMessage());
		    }
		}
	}
	
	/**
	 * This class handles the editing of the javascript source code that must be debugged
	 */
	private class JavascriptEditTextWatcher implements TextWatcher {
		public JavascriptEditTextWatcher() {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Fires on every keystroke, so mCodeToDebug always holds the full current text of the
			// editor.
			mCodeToDebug = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
	}
	
	private class GetCodeUnitsForForm extends AsyncTask<String, Void, Boolean> {

		private boolean error;
		private String errorMessage;
		private ProgressDialog progressDialog;
		private String javascriptMethodToCall;
		private Object[] arguments;
		
		public GetCodeUnitsForForm(final Object classObj, final String method, String javascriptMethodToCall, final Object[] arguments) {
			ScriptingHandler.this.classObj = classObj;
			ScriptingHandler.this.method = method;
			this.javascriptMethodToCall = javascriptMethodToCall;
			this.arguments = arguments;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = ProgressDialog.show(activityContext, "" + activityContext.getString(R.string.FieldServiceTitle), "" + activityContext.getString(R.string.ScriptingPleaseWait));
		}
		
		@Override
		protected Boolean doInBackground(final String... param) {
		    // The flag is set on the background thread, not when getScriptAndExecute is called.
		    hasAlreadyExecutedOnce = true;
		    final FieldServiceDBCommunicationProperties properties = new FieldServiceDBCommunicationProperties(activityContext);
		    boolean codeUnitsFieldExists = SqlUtilities.FieldExists("tblCodeUnits", "codeunitid", "0", "0", "0", "0", activityContext, progressDialog, ((FieldServiceApp)activityContext.getApplication()).getDBFieldsLRUCache(), properties);
		    
			// When FieldExists reports false, this is treated as "no code unit", and the Java
			// method is called in onPostExecute.
			if (!codeUnitsFieldExists){
				error = false;
				return true;
			}
			
			JSONArray array = InteractingWithDatabaseManager.executeQuery(activityContext, createSqlForCodeUnits(param[0]), progressDialog, properties);
			
			if (array == null){
				error = true;
				errorMessage = activityContext.getString(R.string.ErrorRetrievingDataFromDatabase);
				return false;
			}
			
			try{
				// Expects element 0 to be an object with "success", "data" and, on failure,
				// "description". Missing keys throw and are reported as an error.
				JSONObject obj = array.getJSONObject(0);
				
				if (!obj.getBoolean("success")){
					error = true;
					errorMessage = obj.getString("description");
					return false;
				}
				
				JSONArray data = obj.getJSONArray("data");
				if (data == null){
					error = true;
					errorMessage = activityContext.getString(R.string.ErrorRetrievingDataFromDatabase);
					return false;
				}
				
				//If no record is returned
				if (data.length() == 0){
					error = false;
					return true;
				}
				
				JSONObject record = data.getJSONObject(0);
				if (record == null){
					error = false;
					return true;
				}
				
				// Only the first row is used. If either column is null, the form runs its Java
				// method instead of a script.
				if (record.isNull("cucode")){
					error = false;
					return true;
				}
				
				if (record.isNull("CodeUnitID")){
					error = false;
					return true;
				}
				
				code = record.getString("cucode");
				mCodeUnitID = record.getString("CodeUnitID");
				
				
			}catch (final Exception ex){
				error = true;
				errorMessage = ex.getMessage();
				return false;
			}
			
			// Reaching here means code and mCodeUnitID were loaded, so false is returned. The
			// return value means "nothing to run, call the Java method" (true) or "code loaded or
			// failed" (false), and the error flag tells the two false cases apart.
			return false;
		}
		
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			
			if (error){
				showErrorDialog(errorMessage);
				return;
			}
			
			try {
				//If the code begins with a javascript debug statement
				if (code != null && code.startsWith("debugger;")){
					mCodeToDebug = code;
					showJavascriptDebugDialog(javascriptMethodToCall, arguments);
				}
				else if (code != null && !result){
					executeJavascriptLogic(javascriptMethodToCall, arguments);
				}
				else{//If found no codeunits for the current form, just execute the given method
					callJavaMethod(classObj, ScriptingHandler.this.method); 
				}
			} catch (final Exception ex) {
				showErrorDialog(ex.getMessage());
			}
		}
		
	}
	
	/**
     * Executes the given javascript method in a background task, cancelling any previous one
     * @param javascriptMethodToCall The name of the javascript method to execute
     * @param arguments The arguments of the javascript method
     */
	private void executeJavascriptLogicAsync(final String javascriptMethodToCall, final Object[] arguments) {
		// A cancelled AsyncTask never reaches onPostExecute. Only the newest task's result
		// therefore feeds continueExecution, even if the older script keeps running.
		if (task != null){
			task.cancel(true);
		}
		
		task = new ExecuteScript();
		
		// The varargs become {name, arguments}, which matches arg[0] and arg[1] in
		// ExecuteScript.doInBackground.
		task.execute(javascriptMethodToCall, arguments);
	}
	
	/**
	 * Calls the classObjects method depending on the given parameters in setJavaMethodParameters
	 * @param classObj Object to execute the methodName on
	 * @param methodName The name of the method of the classObj to call
	 * @throws Exception If during retrieving the method something went wrong
	 */
    private void callJavaMethod(final Object classObj, String methodName) throws Exception{
    	// A null classObj or methodName silently skips the call.
    	if (classObj != null && methodName != null){
    		// With no parameters set, the no-argument overload of methodName is looked up.
    		if (javaMethodParameters == null || javaMethodParameters.length == 0){
				final Method m = classObj.getClass().getMethod(methodName);
				m.invoke(classObj);
			}
			else{
				final Method m = classObj.getClass().getMethod(methodName, javaMethodParametersClass);
				m.invoke(classObj, javaMethodParameters);
			}
    	}
    }
    
    /**
     * Executes the java method according to <code>method</code> and <code>classObj</code>.
     * Nothing is executed while a dialog is showing or when getResultFromScript returns false
     * for the current javascript result.
     * @throws Exception
     */
    public void continueExecution() throws Exception{
		// Returns without calling the Java method while an error or alert is pending. The alert
		// button handlers clear the flag first and then call this again.
		if (showingDialog) return;
				
        if (getResultFromScript(jsResult))
			callJavaMethod(classObj, ScriptingHandler.this.method);
    }
    
    /**
	 * Determines the control flow the java method depending on javascript result
	 * If this method returns true, any pending java function will be executed. 
	 * If not, any pending java function is ignored 
	 * @param jsResul The object that has the logic to be executed
	 * @return <i>true</i> if any pending java function is to be executed 
	 * <i>false</i> if pending executions of java functions must be ignored
	 */
	protected boolean getResultFromScript(final Object jsResul){
		// Always true here, so the pending Java method always runs. Subclasses can override this
		// to veto it based on the script's result.
		return true;
	}
	
    /**
	 * Shows an alert with the given message.
	 * 
	 * @param message The message to show
	 */
	private static void showErrorMessage(final String message, final Activity context, final WeakReference<ScriptingHandler> handlerObject){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
    	builder
    		.setCancelable(false)
    		.setTitle(R.string.MainAlertDialogTitle)
    		.setMessage(message)
    		.setNeutralButton(R.string.OKAlertBtn, new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int id) {
	    			dialog.dismiss(); 
	    			handlerObject.get().showingDialog = false;
	    		}
    		});
    	builder.show();
	}
    
    
    /**
     * This is just a way for forms using this ScriptingHandler to be able to get the spare parts (if any).
     * @return An object that represents the spare parts
     */
    protected Object impleGetSpareParts(){
        showErrorDialog("The method get spare parts is not implemented for the current parameters");
        return null;
    } 
    
    /**
     * This is just a way for forms using this ScriptingHandler to be able to get the services (if any).
     * @return An object that represents the services
     */
    protected Object impleGetServices(){
        showErrorDialog("The method get Services is not implemented for the current parameters");
        return null;
    }
    
    /**
     * This is just a way for forms using this ScriptingHandler to be able to get the Damage Record Details (if any).
     * @return An object that represents the Damage Record Details
     */
    protected Object impleGetDamageRecordsDetails(){
        showErrorDialog("The method get Damage Record Details is not implemented for the current parameters");
        return null;
    }
    
    /**
     * A new frame is returned for every script and function invocation.
     */
    public DebugFrame getFrame(final Context cx, final DebuggableScript fnOrScript) {
        return new PocketBizJavascriptDebugFrame();
    }

    public void handleCompilationDone(final Context cx, final DebuggableScript fnOrScript, final String source) { }
}
