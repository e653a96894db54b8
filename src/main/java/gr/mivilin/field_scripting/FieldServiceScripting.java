package gr.mivilin.field_scripting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;

import gr.mivilin.field_service.R;
import gr.mivilin.field_serviceApplication.FieldServiceApp;
import gr.mivilin.field_serviceClasses.DamageRecordsDetail;
import gr.mivilin.field_serviceClasses.Service;
import gr.mivilin.field_serviceClasses.SparePart;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.mozilla.javascript.NativeArray;

/**
 * Scripting handler for the save flow. It exposes spare parts, services and damage record details
 * to scripts and runs only the before-save hook.
 */
public class FieldServiceScripting extends ScriptingHandler{
	public static final String SCID = "$SCID$";
	private Activity activityContext;
	private ArrayList<SparePart> spare_parts;
	private ArrayList<Service> services;
	private ArrayList<DamageRecordsDetail> damage_records_details;
	private ScriptingEnum enumerator;
	
	public FieldServiceScripting(Activity contextInit, ArrayList<SparePart> spare_parts,ArrayList<Service> services,ArrayList<DamageRecordsDetail> damage_records_details){
		super(contextInit);
		// The parent's handler is replaced so that dialogs requested by scripts go through the
		// subclass below.
		scriptingHandler = new FieldScriptingScriptingMessagehandler(contextInit,this); //initialize the handler of the parent
		activityContext = contextInit;
		this.spare_parts = spare_parts;
		this.services = services;
		this.damage_records_details = damage_records_details;

		//Initialise indicating tokens that will be replaced in every execution of the script (can be more than one)
		replacedTokens = new String[1][2];
		replacedTokens[0][0] = SCID;							//The actual token that will be replaced
		// The scid is read once here, so a later change in the application is not seen by this
		// instance.
		replacedTokens[0][1] = ((FieldServiceApp)contextInit.getApplication()).getScid(); //Now that SCID is inserted from the beginning we only have to initialize it once
	}

	/**
	 * The enumerator is stored before the check because getResultFromScript reads it to interpret
	 * the script result. Any value other than BEFORE_SAVE throws.
	 */
	public void executeScript(ScriptingEnum enumerator,Object[] arguments,Object puObject){
		this.enumerator = enumerator;
		if(enumerator != ScriptingEnum.BEFORE_SAVE){
			throw new UnsupportedOperationException("Operation is not recognised");
		}
		getScriptAndExecute("andFieldService", "OnBeforeSave", arguments, puObject, "save");
	}

	public static class FieldScriptingScriptingMessagehandler extends ScriptingMessagehandler{


		public FieldScriptingScriptingMessagehandler(Activity contextInit,FieldServiceScripting handlerObject) {
			super(contextInit,handlerObject);
		}

		@Override
		public void handleMessage(Message item){
			// The GUI branch needs a live activity. Without one the parent is handed the message, and it drops it.
			if(context.get()!=null){
				//GUI is available: handle errors and two-button alerts here
				if(item.getData().getBoolean("error", false)){
					FieldServiceScripting.showErrorMessage(item.getData().getString("msg"),context.get(),handlerObject);
				}else if(!"showAlertWithOneButton".equalsIgnoreCase(item.getData().getString("methodName"))
						&& "showAlertWithTwoButtons".equalsIgnoreCase(item.getData().getString("methodName"))){
					showAlertWithTwoButtons(item.getData().getString("message"), item.getData().getString("buttonLabel"), item.getData().getString("okFunction"), item.getData().getString("buttonLabel2"), item.getData().getString("cancelFunction"));
				}
			}else{
				//If the GUI is not yet initialised
				super.handleMessage(item);
				return;
			}


			//One-button alerts and the script editor, with a live activity (errors and two-button alerts are handled above)
			if("showAlertWithOneButton".equalsIgnoreCase(item.getData().getString("methodName"))){
				showAlertWithOneButton(item.getData().getString("message"), item.getData().getString("buttonLabel"), item.getData().getString("okFunction"));
			}else if("showJavascriptDebugDialog".equalsIgnoreCase(item.getData().getString("methodName"))){
				// The message must carry the arguments as a serializable Object array under
				// "arguments".
				showJavascriptDebugDialog(item.getData().getString("methodToCall"), (Object[])item.getData().getSerializable("arguments"),item.getData().getBoolean("asyncJSExecution"));
			}
		}

		/*
		 * Show a dialog with one button.
		 * Then the handler object should set the waiting flag to false and continue the script execution.
		 * If the function following the ok button is not null, it should also be executed.
		 */
		@Override
		public void showAlertWithOneButton(String message,String buttonLabel,final String okFunction){
			// The flag is set before the dialog appears. Every click path clears it, including the
			// error path.
			handlerObject.get().showingDialog = true;


			// A null or blank label falls back to the OK string resource.
			if(buttonLabel==null||buttonLabel.trim().equalsIgnoreCase("")){
				buttonLabel = context.get().getString(R.string.OKAlertBtn);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context.get()).setCancelable(false).setMessage(message).setNeutralButton(buttonLabel,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					try {

						dialog.dismiss();

						handlerObject.get().showingDialog = false;

						if(okFunction==null){
							handlerObject.get().continueExecution();
							return;
						}

						// The ok function runs before the script resumes. If it throws, the flag
						// is cleared and an error dialog is shown instead of resuming.
						handlerObject.get().executeMethod(okFunction,new Object[0]);
						handlerObject.get().continueExecution();
						return;

					} catch (Exception e) {
						handlerObject.get().showingDialog=false;
						handlerObject.get().showErrorDialog(e.getMessage());
					}
				}

			});
			AlertDialog alert = builder.create();
			alert.show();
		}

		/*
		 * Show a dialog with two buttons.
		 * Then the handler object should set the waiting flag to false and continue the script execution.
		 * If the function following the button presses is not null, it should also be executed.
		 */
		@Override
		public void showAlertWithTwoButtons(String message,String buttonLabel,final String okMethod,String buttonLabel2,final String cancelMethod){
			// Same flag rule as the one-button dialog. Both buttons clear it.
			handlerObject.get().showingDialog = true;

			if(buttonLabel==null||buttonLabel.trim().equalsIgnoreCase("")){
				buttonLabel = context.get().getString(R.string.OKAlertBtn);
			}

			// A null or blank second label falls back to the Cancel string resource.
			if(buttonLabel2==null||buttonLabel2.trim().equalsIgnoreCase("")){
				buttonLabel2 = context.get().getString(R.string.CancelAlertBtn);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context.get()).setCancelable(false).setMessage(message).setPositiveButton(buttonLabel,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					try {

						dialog.dismiss();

						handlerObject.get().showingDialog = false;

						if(okMethod==null){
							handlerObject.get().continueExecution();
							return;
						}

						handlerObject.get().executeMethod(okMethod,new Object[0]);
						handlerObject.get().continueExecution();
						return;

					} catch (Exception e) {
						handlerObject.get().showingDialog=false;
						handlerObject.get().showErrorDialog(e.getMessage());
					}
				}
			}).setNegativeButton(buttonLabel2,new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					try {
						dialog.dismiss();

						handlerObject.get().showingDialog = false;

						if(cancelMethod==null){
							handlerObject.get().continueExecution();
							return;
						}

						// The cancel function runs before the script resumes. If it throws, the
						// script does not resume.
						handlerObject.get().executeMethod(cancelMethod,new Object[0]);
						handlerObject.get().continueExecution();
						return;
					} catch (Exception e) {
						handlerObject.get().showingDialog=false;						
						handlerObject.get().showErrorDialog(e.getMessage());
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();

		}
	}
	
	/*
	 * If result is a boolean this method is used to determine if the caller of the script should save or not
	 */
	protected boolean getResultFromScript(Object result){

		//if save returns false
		if(enumerator==ScriptingEnum.BEFORE_SAVE){
			//if the result is null or true the XTMLBaseActivity should continue saving
			return result==null||result.equals("true")?true:false;
		}

		return super.getResultFromScript(result);
	}

	private static void showErrorMessage(String message,Activity context,final WeakReference<ScriptingHandler> handlerObject) {
		final String msg = message;

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				handlerObject.get().showingDialog = false;
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(context)
				.setCancelable(false)
				.setTitle(R.string.MainAlertDialogTitle)
				.setMessage(msg)
				.setNeutralButton(R.string.OKAlertBtn, dialogClickListener);
		builder.show();
	}
	
	/**
	 * Each row is [stiid, qtya] for one spare part, so three parts give three rows. An empty list
	 * gives one row of "#VALUE!" so the script always gets a non-empty array.
	 */
	protected Object impleGetSpareParts(){
		Object[][] result = null;
		
		if(spare_parts.size() == 0)
		{
			result = new Object[1][2];
			result[0][0] = "#VALUE!";
			result[0][1] = "#VALUE!";		}
		else
		{
			result = new Object[spare_parts.size()][2];
		    for(int g=0; g < spare_parts.size(); g++){
		    	result[g][0] = spare_parts.get(g).getStiid();
		    	result[g][1] = spare_parts.get(g).getQtya();
		    } 
		}
		return new NativeArray(result);
	}
	
	/**
	 * One id per service. An empty list gives the single element "#VALUE!".
	 */
	protected Object impleGetServices(){
		Object[] result = null;
		
		if(services.size() == 0)
		{
			result = new Object[1];
			result[0] = "#VALUE!";
		}
		else
		{
			result = new Object[services.size()];
		    for(int g=0; g < services.size(); g++){
		    	result[g] = services.get(g).getId();
		    } 
		}
		return new NativeArray(result);
	}
	
	/**
	 * Each row is [datamember, value] for one detail. An empty list gives one row of "#VALUE!".
	 */
	protected Object impleGetDamageRecordsDetails(){
		Object[][] result = null;
		
		if(damage_records_details.size() == 0)
		{
			result = new Object[1][2];
			result[0][0] = "#VALUE!";
			result[0][1] = "#VALUE!";
		}
		else
		{
			result = new Object[damage_records_details.size()][2];
		    for(int g=0; g < damage_records_details.size(); g++){
		    	result[g][0] = damage_records_details.get(g).getDatamember();
		    	result[g][1] = damage_records_details.get(g).getValue();
		    } 
		}
		return new NativeArray(result);
	}
	
	/**
	 * executeScript rejects every value except BEFORE_SAVE.
	 */
	public enum ScriptingEnum  {
		BEFORE_SAVE
	}
}
