/*
 * Supplies the app-specific parts that the base error-message factory asks for: message text
 * formatted from string resources, and whether debug output is on. Each constructor passes its
 * arguments to the matching parent constructor and keeps the activity, which isDebugEnabledInPrefs
 * later uses to build the database-communication properties it reads.
 */
package gr.mivilin.extras;

import android.app.Activity;
import android.content.Context;

import gr.mivilin.field_service.R;
import gr.mivilin.field_serviceDBCommunication.FieldServiceDBCommunicationProperties;

public class ErrorMessageFactoryFieldService extends ErrorMessageFactory{
	private Activity activityContext;

	public ErrorMessageFactoryFieldService(Activity contextInit,
			String serverPinger, String errorCode) {
		super(contextInit, serverPinger, errorCode);
		activityContext = contextInit;
	}

	public ErrorMessageFactoryFieldService(Activity contextInit,
			boolean invokedFromBackground) {
		super(contextInit,invokedFromBackground);
		activityContext = contextInit;
	}

	public ErrorMessageFactoryFieldService(Activity contextInit) {
		super(contextInit);
		activityContext = contextInit;
	}

	@Override
	public String getFormattedStringFromResource(Context context, String parameter, String parameter2, String parameter3) {
		return context.getString(R.string.ErrorHandlingGeneralMsg, parameter, parameter2, parameter3);
	}

	@Override
	public void logToCrashlytics(Throwable error) {
		//Not used
	}
	
	@Override
	public void logToCrashlytics(String errorMessage) {
		//Not used		
	}

	@Override
	public boolean isDebugEnabledInPrefs(){
		// A new properties object is built from the stored activity on each call, and nothing is
		// cached in this class.
		return new FieldServiceDBCommunicationProperties(activityContext).getWriteDBCommunicationFile();
	}
	
	@Override
	public String getNonTechnicalFormattedStringFromResource(Context context, String parameter, String parameter2, String parameter3) {
		// Only the third parameter reaches this resource; the first two are accepted and ignored,
		// unlike the general message, which formats all three.
		return context.getString(R.string.ErrorHandlingNonTechnicalGeneralMsg, parameter3);
	}	
}
