/*
 * Builds a media file's URL by passing the stored web-service URL, sync credentials, company ID
 * and the filename to Utils.getMediaURL.
 */
package gr.mivilin.extras;

import android.content.Context;

public class UtilitiesFieldService {	
	public static String getMediaURL(Context context,String filename){
		SharedPreferencesManager prefsManager = new SharedPreferencesManager(context);		
		return Utils.getMediaURL(prefsManager.getURL(), prefsManager.getSyncUsername(),prefsManager.getSyncPassword(), prefsManager.getSyncCompanyID(),filename );	
	}

}
