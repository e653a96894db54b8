/*
 * Exposes a set of native functions to Rhino scripts and runs each call against the local database
 * or through the scripting handler. Rhino looks a name up through get, which returns a fresh
 * GeneralFunctions tagged with an action ID. When the script invokes that object, its call method
 * makes itself the current function and runs callMethod, which checks the argument count and
 * dispatches on the ID. Alerts are posted as messages to the handler, database calls open and
 * close their own LocalDbManager, and the list and form lookups are forwarded to handler methods.
 * Exceptions thrown inside callMethod are caught and shown through the handler, and the script
 * then receives null.
 */
package gr.mivilin.field_scripting;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;

import gr.mivilin.databasecommunication.DbResult;
import gr.mivilin.databasecommunication.LocalDbManager;
import gr.mivilin.field_serviceDBCommunication.FieldServiceDBCommunicationProperties;

import java.util.ArrayList;

import org.mozilla.javascript.ConsString;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Scripts reach this object's properties only through get. A name a script should call must
 * therefore be matched in checkMethod and given a branch in callMethod.
 */
public class ScriptingFunctions extends ScriptableObject implements Scriptable{
	private static final long serialVersionUID = 7140492989545946508L;
	/**
	 * Holds the current function. It is replaced on each lookup and set back by
	 * GeneralFunctions.call, and callMethod reads its actionID to pick a branch.
	 */
	private GeneralFunctions generalFunctions = new GeneralFunctions();
	/**
	 * Passed to FieldServiceDBCommunicationProperties on every database call, so it must be set
	 * through setContext before a script queries.
	 */
	private Activity context;
	/**
	 * Used for alerts, error dialogs and the form and list lookups. The catch in callMethod also
	 * calls it, so it must be set before any script call.
	 */
	private ScriptingHandler handler;
	
	/**
	 * Action IDs stored in GeneralFunctions.actionID and compared in callMethod; the values only
	 * need to differ from one another.
	 */
	private static final int SHOW_ALERT = 1;
	private static final int DATABASE_COMMUNICATION = 2;
	private static final int DATABASE_COMMAND = 3;
	private static final int SETTINGS = 4;
	private static final int GET_FORMVALUE_BY_KEY = 5;
	private static final int EXECUTE_QUERY = 6;
	private static final int GET_SPARE_PARTS = 7;
	private static final int GET_SERVICES = 8;
	private static final int GET_DAMAGE_RECORDS_DETAILS = 9;

	public ScriptingFunctions(){
		super();
	}

	public void setContext(Activity context){
		this.context = context;
	}
	
	public void setHandler(ScriptingHandler handler) {
		this.handler = handler;
	}
	
	/**
	 * Whatever type Rhino asks for, the object converts to its toString text.
	 */
	public Object getDefaultValue(Class<?> type){
		return toString();
	}
	
	/**
	 * Every property read from script, method names included, ends here. The start object is
	 * ignored, and an unmatched name reads as null.
	 */
	public Object get(String name, Scriptable start) {
		return checkMethod(name);
	}
	
	/**
	 * Names are matched ignoring case, so query, Query and QUERY all give the
	 * DATABASE_COMMUNICATION action.
	 */
	protected Object checkMethod(String methodName){
		//Each lookup gets its own function object, so an SF call among another's arguments keeps the outer call's action
		generalFunctions = new GeneralFunctions();
		if ("showAlert".equalsIgnoreCase(methodName)) {
			generalFunctions.setActionID(SHOW_ALERT);
			return generalFunctions;
		}
		if ("query".equalsIgnoreCase(methodName)) {
			generalFunctions.setActionID(DATABASE_COMMUNICATION);
			return generalFunctions;
		}
		if ("command".equalsIgnoreCase(methodName)) {
			generalFunctions.setActionID(DATABASE_COMMAND);
			return generalFunctions;
		}
		if ("getSettings".equalsIgnoreCase(methodName)) {
			generalFunctions.setActionID(SETTINGS);
			return generalFunctions;
		}
		if ("getActivityValueByKey".equalsIgnoreCase(methodName)) {
			generalFunctions.setActionID(GET_FORMVALUE_BY_KEY);
			return generalFunctions;
		}
		if ("executequery".equalsIgnoreCase(methodName)) {
			generalFunctions.setActionID(EXECUTE_QUERY);
			return generalFunctions;
		}
		if ("getSpareParts".equalsIgnoreCase(methodName)) {
			generalFunctions.setActionID(GET_SPARE_PARTS);
			return generalFunctions;
		}
		if ("getServices".equalsIgnoreCase(methodName)) {
			generalFunctions.setActionID(GET_SERVICES);
			return generalFunctions;
		}
		if ("getDamageRecordsDetails".equalsIgnoreCase(methodName)) {
			generalFunctions.setActionID(GET_DAMAGE_RECORDS_DETAILS);
			return generalFunctions;
		}
		return null;
	}
	
	/**
	 * Runs the action of the current generalFunctions with the script's arguments. Each branch
	 * first checks the argument count and throws a usage message. The catch turns that, and a
	 * failed String cast of a non-string argument, into an error dialog. Database and handler
	 * results are returned to the script, while alerts and unmatched IDs return null.
	 */
	protected Object callMethod(Object[] args){
		try{
			//Rhino hands a joined string over as a ConsString: every such argument becomes a String here
			for(int i = 0; i < args.length; i++)
				if(args[i] instanceof ConsString)
					args[i] = args[i].toString();
			if (generalFunctions.actionID == SHOW_ALERT) {
				if(args.length <= 0)
					throw new Exception("showAlert() method must use input parameters. Please read the documentation");
				
				// The 3-argument form is message, button label and okFunction. The 5-argument form
				// adds a second label and cancelFunction. For example, 4 arguments fall through to
				// the second exception.
				if (args.length == 3)
					showAlertWithOneButton((String) args[0], (String) args[1], (String) args[2]);
				else if (args.length == 5)
					showAlertWithTwoButtons((String) args[0], (String) args[1], (String) args[2], (String) args[3], (String) args[4]);
				else 
					throw new Exception("showAlert() method must use 3 or 5 input parameters. Please read the documentation");
			}
			
			else if (generalFunctions.actionID == DATABASE_COMMUNICATION) {
				if(args.length != 1)
					throw new Exception("query() method must use 1 input parameters. Please read the documentation");
				else 
					return queryDatabase((String)args[0]);
			}
			
			else if (generalFunctions.actionID == DATABASE_COMMAND) {
				// command returns null whether the statement succeeds or not; a failure shows up
				// only as a dialog.
				if(args.length != 1)
					throw new Exception("command() method must use 1 input parameters. Please read the documentation");
				else
					return commandDatabase((String)args[0]);
			}

			else if (generalFunctions.actionID == GET_FORMVALUE_BY_KEY) {
				if(args.length != 1)
					throw new Exception("getFormValueByKey() method requires 1 input parameters. Please read the documentation");
				else 
					return getActivityValueByKey((String)args[0]);
			}
			
			else if (generalFunctions.actionID == EXECUTE_QUERY) {
				if(args.length != 1)
					throw new Exception("executeQuery(SQL) method requires 1 input parameter. Please read the documentation");
				else 
					return executeQuery((String)args[0]);
			}
			else if (generalFunctions.actionID == GET_SPARE_PARTS) {
				// The three list getters take no arguments, and any extra script argument is an
				// error rather than being ignored.
				if(args.length != 0)
					throw new Exception("getSpareParts() method requires 0 input parameters. Please read the documentation");
				else 
					return getSpareParts();
			}
			else if (generalFunctions.actionID == GET_SERVICES) {
				if(args.length != 0)
					throw new Exception("getServices() method requires 0 input parameters. Please read the documentation");
				else 
					return getServices();
			}
			else if (generalFunctions.actionID == GET_DAMAGE_RECORDS_DETAILS) {
				if(args.length != 0)
					throw new Exception("getDamageRecordsDetails() method requires 0 input parameters. Please read the documentation");
				else 
					return getDamageRecordsDetails();
			}
		}
		catch(Exception e){
			// Script execution is not stopped here: after the dialog, the call simply returns null
			// to the script.
			handler.showErrorDialog(e.getMessage());
		}
		
		return null;
	}

	/**
	 * Posts an alert request to the handler's message queue and returns at once, without waiting
	 * for the user. showingDialog is set before the message goes out, so it is already true when
	 * the message is processed. The receiver tells the one-button and two-button forms apart by
	 * the methodName value.
	 */
	private void showAlertWithOneButton(String message, String buttonLabel, String okFunction){
		handler.showingDialog = true;
		Message msg = handler.getScriptingHandler().obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("methodName", "showAlertWithOneButton");
		bundle.putString("buttonLabel", buttonLabel);
		bundle.putString("okFunction", okFunction);
		bundle.putString("message", message);
		msg.setData(bundle);
		handler.getScriptingHandler().sendMessage(msg);
	}
	
	private void showAlertWithTwoButtons(String message, String buttonLabel, String okFunction, String buttonLabel2, String cancelFunction){
		handler.showingDialog = true;				
		Message  msg = handler.getScriptingHandler().obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("methodName", "showAlertWithtwoButtons");
		bundle.putString("buttonLabel", buttonLabel);
		bundle.putString("buttonLabel2", buttonLabel2);
		bundle.putString("cancelFunction", cancelFunction);
		bundle.putString("okFunction", okFunction);
		bundle.putString("message", message);
		msg.setData(bundle);
		handler.getScriptingHandler().sendMessage(msg);
	}
	
	/**
	 * Returns the first column of the first row as a string. For example, SELECT name, id FROM t
	 * returning two rows yields the first row's name. An SQL error shows a dialog and returns
	 * null, as does an empty result, and the database is closed on each path.
	 */
	private Object queryDatabase(String sqlQuery){
		FieldServiceDBCommunicationProperties dbProperties = new FieldServiceDBCommunicationProperties(context);
		LocalDbManager dbw = new LocalDbManager(dbProperties.getDBContext(), dbProperties.getSLMID(), dbProperties);
		dbw.openDBWritable();
		
		DbResult<Cursor> result = dbw.executeQueryInLocalDB(sqlQuery);
		if(result.getErrorOccured()){
			handler.showErrorDialog(result.getErrorMessage());
			dbw.closeDB();
			return null;
		}
		
		Cursor cursor = result.getResult();
		if(cursor.getCount() == 0){
			cursor.close();
			dbw.closeDB();
			return null;
		}
	
		cursor.moveToFirst();
		String resultToReturn = cursor.getString(0);
		
		cursor.close();
		dbw.closeDB();
		return resultToReturn;
	}
	
	/**
	 * Runs the statement through executeCommand with a fixed second argument of 2, then closes the
	 * database.
	 */
	private Object commandDatabase(String sqlQuery){
		FieldServiceDBCommunicationProperties dbProperties = new FieldServiceDBCommunicationProperties(context);
		LocalDbManager dbw = new LocalDbManager(dbProperties.getDBContext(), dbProperties.getSLMID(), dbProperties);
		dbw.openDBWritable();
		
		DbResult result = dbw.executeCommand(sqlQuery, 2);
		
		if(result.getErrorOccured())
			handler.showErrorDialog(result.getErrorMessage());
		
		dbw.closeDB();
		return null;
	}
	
	/**
	 * Returns every row as a list of column strings, in cursor order, with SQL NULL kept as Java
	 * null. For two rows of three columns the result is [[a,b,c],[d,e,f]]. Errors and empty
	 * results both return null rather than an empty list, so scripts must test for null before
	 * reading rows.
	 */
	private ArrayList<ArrayList<String>> executeQuery(String sqlQuery) {
		ArrayList<ArrayList<String>> rows = new ArrayList<ArrayList<String>>();
		FieldServiceDBCommunicationProperties dbProperties = new FieldServiceDBCommunicationProperties(context);
		LocalDbManager dbw = new LocalDbManager(dbProperties.getDBContext(), dbProperties.getSLMID(), dbProperties);
		dbw.openDBWritable();

		DbResult<Cursor> result = dbw.executeQueryInLocalDB(sqlQuery);
		if(result.getErrorOccured()){
			handler.showErrorDialog(result.getErrorMessage());
			dbw.closeDB();
			return null;
		}
		
		Cursor cursor = result.getResult();
		if(cursor.getCount() == 0){
			cursor.close();
			dbw.closeDB();
			return null;
		}
	
		// The count is at least 1 here, so the do-while reads the first row before moveToNext is
		// tried.
		cursor.moveToFirst();
		
		do {
			ArrayList<String> newRow = new ArrayList<String>();
			
			for ( int i = 0; i < cursor.getColumnCount(); i++ ) {
					newRow.add(i, cursor.isNull(i) ? null : cursor.getString(i));
			}
			rows.add(newRow);
		} while (cursor.moveToNext());
			
		if (!(cursor == null || cursor.isClosed()))
			cursor.close();
		dbw.closeDB();
		return rows;
	}
	
	/**
	 * Passes the key to the handler and returns its value unchanged.
	 */
	private Object getActivityValueByKey(String key){
		return handler.getFormValueByKey(key);
	}
	
	/**
	 * These three getters delegate to handler implementations and hand back their results as
	 * returned.
	 */
	private Object getSpareParts(){	
		 return handler.impleGetSpareParts();
	}
	
	private Object getServices(){	
		 return handler.impleGetServices();
	}
	
	private Object getDamageRecordsDetails(){	
		 return handler.impleGetDamageRecordsDetails();
	}
		
	public String getClassName(){
		return "ScriptingFunctions";
	}
	
	/**
	 * The callable handed to scripts. It carries only the action ID, and the work runs in the
	 * outer object.
	 */
	private class GeneralFunctions extends Functions{
		private int actionID;
		
		public void setActionID(int actionID){
			this.actionID = actionID;
		}
		
		/**
		 * Makes this function current again before dispatch, so the action chosen at lookup holds
		 * even when other lookups ran while the arguments were evaluated. For example, in
		 * showAlert(query(sql), 'OK', 'f') the query call leaves generalFunctions as the query
		 * object, and showAlert's call switches it back.
		 */
		public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args){
			generalFunctions = this;
			return ScriptingFunctions.this.callMethod(args);
		}
	}
}
