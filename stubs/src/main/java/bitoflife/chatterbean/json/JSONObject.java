/*
 * Small replacement for bitoflife.chatterbean.json.JSONObject from the ChatterBean AIML library,
 * written for this project. All the work is done by Android's org.json.JSONObject.
 */
package bitoflife.chatterbean.json;

import org.json.JSONException;

/**
 * A JSON object; every member is org.json.JSONObject's.
 */
public class JSONObject extends org.json.JSONObject {
	public JSONObject() {
		super();
	}

	/** Parses JSON object text. */
	public JSONObject(String json) throws JSONException {
		super(json);
	}
}
