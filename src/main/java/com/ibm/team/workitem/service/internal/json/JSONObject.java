/*
 * Wraps the repository JSON object type and gives typed reads by key that throw JSONException when
 * a value has the wrong type. Missing or null values are handled differently per getter: arrays
 * fall back to an empty array, strings to an empty string, and nested objects throw.
 */
package com.ibm.team.workitem.service.internal.json;

import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.StringReader;
import java.util.Set;

public class JSONObject {
    private com.ibm.team.repository.common.json.JSONObject fJsonObjectDelegate;

    public JSONObject(String jsonString) throws JSONException {
        try {
            // An IOException from the delegate parser is rethrown as the checked JSONException.
            fJsonObjectDelegate = com.ibm.team.repository.common.json.JSONObject.parse(new StringReader(jsonString));
        } catch (IOException e) {
            throw new JSONException(e);
        }
    }

    public JSONObject(com.ibm.team.repository.common.json.JSONObject jsonObject) {
        fJsonObjectDelegate = jsonObject;
    }

    public JSONArray getJSONArray(String key) throws JSONException {
        Object value = fJsonObjectDelegate.get(key);
        // A missing key and a key mapped to null both give an empty array, so callers can loop
        // over the result without a null check.
        if (value == null) {
            return new JSONArray(new com.ibm.team.repository.common.json.JSONArray());
        }
        if (value instanceof com.ibm.team.repository.common.json.JSONArray) {
            return new JSONArray((com.ibm.team.repository.common.json.JSONArray) value);
        }
        throw new JSONException(NLS.bind(Messages.getString("JSONObject.INVALID_KEY"), key)); //$NON-NLS-1$
    }

    public String getString(String key) throws JSONException {
        Object value = fJsonObjectDelegate.get(key);
        if (value instanceof String) {
            return (String) value;
        }
        // Null or missing gives an empty string, while a non-string value such as a number throws.
        if (value == null) {
            return ""; //$NON-NLS-1$
        }
        throw new JSONException(NLS.bind(Messages.getString("JSONObject.INVALID_KEY"), key)); //$NON-NLS-1$
    }

    public JSONObject getJSONObject(String key) throws JSONException {
        Object value = fJsonObjectDelegate.get(key);
        // Unlike the other getters, a missing key throws here.
        if (value instanceof com.ibm.team.repository.common.json.JSONObject) {
            return new JSONObject((com.ibm.team.repository.common.json.JSONObject) value);
        }
        throw new JSONException(NLS.bind(Messages.getString("JSONObject.INVALID_KEY"), key)); //$NON-NLS-1$
    }

    /**
     * Verify if the key-value pair exists or not
     */
    public boolean hasKey(String key) {
        // A key mapped to JSON null still counts as present here, while hasValue returns false for
        // it.
        return fJsonObjectDelegate.containsKey(key);
    }
    
    /**
     * Verify if the key is having a value or not.
     */
    public boolean hasValue(String key) {
        if(fJsonObjectDelegate.get(key) != null ) {
            return true;
        }
        return false;
    }
    
    /**
     * Return set of keys in the underlying JSONObject
     */
    public Set<String> keySet() {
        return fJsonObjectDelegate.keySet();
    }
}
