/*
 * Wraps the repository JSON array type and exposes index-based reads that report bad input as
 * JSONException. A JSON text is parsed by embedding it in an object, and element reads turn values
 * into strings or into wrapping JSONObject instances.
 */
package com.ibm.team.workitem.service.internal.json;

import com.ibm.team.repository.common.util.NLS;

import java.io.IOException;
import java.io.StringReader;

public class JSONArray {
    private com.ibm.team.repository.common.json.JSONArray fJsonArrayDelegate;

    public JSONArray(String jsonString) throws JSONException {
        try {
            // The delegate is parsed as an object, so the text is embedded under one key; for
            // example [1, 2] becomes {"array": [1, 2]}.
            String temp = "{\"array\": " + jsonString + "}"; //$NON-NLS-1$ //$NON-NLS-2$
            com.ibm.team.repository.common.json.JSONObject object = com.ibm.team.repository.common.json.JSONObject.parse(new StringReader(temp));

            Object array = object.get("array"); //$NON-NLS-1$
            // Text that parses but is not an array, such as 5 or {}, is rejected here.
            if (!(array instanceof com.ibm.team.repository.common.json.JSONArray)) {
                throw new JSONException(Messages.getString("JSONArray.INVALID_ARRAY")); //$NON-NLS-1$
            }

            fJsonArrayDelegate = (com.ibm.team.repository.common.json.JSONArray) array;
        } catch (IOException e) {
            throw new JSONException(e);
        }
    }

    public JSONArray(com.ibm.team.repository.common.json.JSONArray jsonArray) {
        fJsonArrayDelegate = jsonArray;
    }

    public int length() {
        return fJsonArrayDelegate.size();
    }

    public JSONObject getJSONObject(int i) throws JSONException {
        Object value = fJsonArrayDelegate.get(i);
        // Elements that are not objects, including null, raise JSONException.
        if (value instanceof com.ibm.team.repository.common.json.JSONObject) {
            return new JSONObject((com.ibm.team.repository.common.json.JSONObject) value);
        }

        throw new JSONException(NLS.bind(Messages.getString("JSONArray.INVALID_INDEX"), i)); //$NON-NLS-1$
    }

    public String getString(int i) throws JSONException {
        try {
            Object value = fJsonArrayDelegate.get(i);
            // A null element yields null and any other value its toString text, so a number 3
            // gives "3".
            return value == null ? null : value.toString();
        } catch (IndexOutOfBoundsException e) {
            /* clearly this is a cheap way to throw the right exception :-( */
            throw new JSONException(NLS.bind(Messages.getString("JSONArray.INVALID_INDEX"), i)); //$NON-NLS-1$
        }
    }
}
