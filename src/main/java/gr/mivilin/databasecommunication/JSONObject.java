package gr.mivilin.databasecommunication;

import org.json.JSONException;

import java.util.Iterator;

/**
 * An org.json object whose keys are found without regard to case (a column selected as
 * "CUCode" is read as "cucode").
 */
public class JSONObject extends org.json.JSONObject {

	/** The stored key equal to name without regard to case, else name itself. */
	private String key(String name) {
		if (name != null && !super.has(name)) {
			Iterator<String> keys = keys();
			while (keys.hasNext()) {
				String key = keys.next();
				if (key.equalsIgnoreCase(name))
					return key;
			}
		}
		return name;
	}

	@Override
	public Object get(String name) throws JSONException {
		return super.get(key(name));
	}

	@Override
	public boolean has(String name) {
		return super.has(key(name));
	}

	@Override
	public boolean isNull(String name) {
		return super.isNull(key(name));
	}

	@Override
	public JSONArray getJSONArray(String name) throws JSONException {
		return (JSONArray) super.getJSONArray(name);
	}
}
