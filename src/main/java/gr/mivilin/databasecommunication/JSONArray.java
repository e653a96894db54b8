package gr.mivilin.databasecommunication;

import org.json.JSONException;

/**
 * An org.json array whose objects are this package's JSONObject.
 */
public class JSONArray extends org.json.JSONArray {

	@Override
	public JSONObject getJSONObject(int index) throws JSONException {
		return (JSONObject) super.getJSONObject(index);
	}
}
