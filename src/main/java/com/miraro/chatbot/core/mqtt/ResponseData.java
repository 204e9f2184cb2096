/*
 * Read-only wrapper over a reply's JSONObject. Its typed getters return null, or an empty list for
 * arrays, when the key is missing or the value has the wrong type, logging the exception instead
 * of throwing. originalData is a string snapshot taken at construction.
 */
package com.miraro.chatbot.core.mqtt;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseData {

	private JSONObject jsonObject;
	private String originalData;

	public ResponseData(JSONObject json) {
		this.jsonObject = json;
		// Taken once here, so changes made later to json do not show up in getOriginalData.
		originalData = json.toString();
	}

	public boolean containsKey(String key) {
		try {
			return jsonObject.has(key);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public String getUtfString(String key) {
		if (containsKey(key)) {
			try {
				return jsonObject.getString(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public Integer getInt(String key) {
		if (containsKey(key)) {
			try {
				return jsonObject.getInt(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public Long getLong(String key) {
		if (containsKey(key)) {
			try {
				return jsonObject.getLong(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Wraps the nested object in a new ResponseData, so its getters can be chained.
	 */
	public ResponseData getJsonObject(String key) {
		if (containsKey(key)) {
			try {
				JSONObject json = jsonObject.getJSONObject(key);
				return new ResponseData(json);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Never returns null. An element that is not an object throws, and the list comes back with
	 * only the elements read before it.
	 */
	public List<ResponseData> getJsonArray(String key) {
		List<ResponseData> datas = new ArrayList<ResponseData>();
		if (containsKey(key)) {
			try {
				JSONArray array = jsonObject.getJSONArray(key);
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						datas.add(new ResponseData(array.getJSONObject(i)));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return datas;
	}

	public String getOriginalData() {
		return originalData;
	}
}
