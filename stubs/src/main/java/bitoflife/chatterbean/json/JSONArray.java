/*
 * Small replacement for bitoflife.chatterbean.json.JSONArray from the ChatterBean AIML library,
 * written for this project. All the work is done by Android's org.json.JSONArray.
 */
package bitoflife.chatterbean.json;

import org.json.JSONException;

/**
 * A JSON array; every member except getJSONObject is org.json.JSONArray's.
 */
public class JSONArray extends org.json.JSONArray {
	public JSONArray() {
		super();
	}

	/** Parses JSON array text. */
	public JSONArray(String json) throws JSONException {
		super(json);
	}

	/**
	 * The object at index, as this package's JSONObject: a copy, so changes to it do not reach
	 * the array. Throws when the value there is not an object.
	 */
	@Override
	public JSONObject getJSONObject(int index) throws JSONException {
		return new JSONObject(super.getJSONObject(index).toString());
	}
}
