/*
 * Supplies the database-communication layer with this application's settings and texts. Error and
 * progress messages come from the calling Activity's string resources, while the database path,
 * name, mode, debug flag and sync credentials are read through SharedPreferencesManager on a
 * context of another installed package, created once in the constructor. The user id and version
 * come from the FieldServiceApp application object.
 */
package gr.mivilin.field_serviceDBCommunication;

import android.app.Activity;
import android.content.Context;

import gr.mivilin.databasecom.R;
import gr.mivilin.databasecommunication.DatabaseCommunicationProperties;
import gr.mivilin.extras.SharedPreferencesManager;
import gr.mivilin.field_serviceApplication.FieldServiceApp;

public class FieldServiceDBCommunicationProperties extends DatabaseCommunicationProperties {

	/**
	 * Context of the other package, used for every preference read; it stays null if the
	 * constructor could not create it.
	 */
	private Context mainApplicationContext;
	/**
	 * The Activity that supplies string resources and the application object.
	 */
	private Activity context;

	public FieldServiceDBCommunicationProperties(Activity f_context){	
		context = f_context;
		
		try {			
			// CONTEXT_INCLUDE_CODE lets the returned context load that package's code as well as
			// its resources. If the package cannot be found, the exception is printed and
			// construction still completes.
			mainApplicationContext = context.createPackageContext( "gr.mivilin.merchandize", Context.CONTEXT_INCLUDE_CODE );
		} catch (Exception e) {
			e.printStackTrace();
		}

		
	}
	
	@Override
	public String getApplicationName() {		
		// The app name comes from the gr.mivilin.databasecom resources, while the messages below
		// come from gr.mivilin.field_service resources.
		return context.getString(R.string.app_name);
	}

	@Override
	public Context getDBContext() {		
		return mainApplicationContext;
	}

	@Override
	public String getDatabasePath() {
		// Each getter builds a new manager, so it returns whatever is stored at the moment of the
		// call rather than a cached value.
		SharedPreferencesManager prefManager = new SharedPreferencesManager(mainApplicationContext);
		String databasePath = prefManager.getFullDatabasePath();
		return databasePath;
	}

	@Override
	public String getErrorMessageFromLocalDatabase() {		
		return context.getString(gr.mivilin.field_service.R.string.InteractingWithLocalDatabaseError);
	}

	@Override
	public String getErrorMessageFromOnlineDatabase() {
		return context.getString(gr.mivilin.field_service.R.string.InteractingWithAzureDatabaseError);
	}

	@Override
	public String getErrorMessageFromWebService() {
		return context.getString(gr.mivilin.field_service.R.string.NothingError);
	}

	@Override
	public String getGeneralErrorMessageInInteractingWithDatabase() {
		return context.getString(gr.mivilin.field_service.R.string.InteractingWithDatabaseGeneralError);
	}

	@Override
	public String getMessageForConvertingJSONFromWebService() {
		return context.getString(gr.mivilin.field_service.R.string.CustomerListProgressDialogMessageConvertingToJson);
	}

	@Override
	public String getMessageForConvertingXMLFromWebService() {
		return context.getString(gr.mivilin.field_service.R.string.CustomerListProgressDialogMessageConvertingToXml);
	}

	@Override
	public int getOfflineOnlineMode() {
		SharedPreferencesManager prefManager = new SharedPreferencesManager(mainApplicationContext);
		return prefManager.getApplicationMode();
	}
	
	@Override
	public String getSLMID(){
		// The cast requires the Activity's application to be a FieldServiceApp; any other
		// application class throws ClassCastException here.
		FieldServiceApp application = (FieldServiceApp) context.getApplication();
		return application.getSlmId();
	}
	
	@Override
	public int getSyncCompanyID() {
		SharedPreferencesManager prefManager = new SharedPreferencesManager(mainApplicationContext);		
		return prefManager.getSyncCompanyID();
	}

	@Override
	public String getSyncPassword() {
		SharedPreferencesManager prefManager = new SharedPreferencesManager(mainApplicationContext);
		return prefManager.getSyncPassword();
	}

	@Override
	public String getSyncURL() {
		SharedPreferencesManager prefManager = new SharedPreferencesManager(mainApplicationContext);
		return prefManager.getURL();
	}

	@Override
	public String getSyncUsername() {
		SharedPreferencesManager prefManager = new SharedPreferencesManager(mainApplicationContext);
		return prefManager.getSyncUsername();
	}

	@Override
	public boolean getWriteDBCommunicationFile() {
		SharedPreferencesManager prefManager = new SharedPreferencesManager(mainApplicationContext);
		return prefManager.getDebugFileEnabled();
	}

	@Override
	public boolean getLockScreenOrientation() {
		SharedPreferencesManager prefManager = new SharedPreferencesManager(mainApplicationContext);
		return prefManager.getLockScreenOrientation();
	}

	@Override
	public String getApplicationVersion() {
		FieldServiceApp application = (FieldServiceApp) context.getApplication();		
		return application.getApplicationVersion();
	}
	                                               
	@Override
	public String getAppFlavor() {
		return "";
	}
	
	@Override
	public String getApplicationID() {
		// A fixed id, independent of the package whose context holds the preferences.
		return "gr.mivilin.field_service";
	}
	
	@Override
	public String getDatabaseName() {
		SharedPreferencesManager prefManager = new SharedPreferencesManager(mainApplicationContext);
		return prefManager.getDatabaseName();	
	}
	
	/**
	 * The argument is ignored, so getDatabaseName keeps returning the name stored in preferences.
	 */
	@Override
	/*
	 * has no meaning in field service application
	 */
	public void setDatabaseName(String f_databaseName){}
}
