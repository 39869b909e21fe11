/*
 * Checked exception for JSON parse and lookup failures, carrying either an IOException cause or a
 * localized message.
 */
package com.ibm.team.workitem.service.internal.json;

import java.io.IOException;

public class JSONException extends Exception {
    private static final long serialVersionUID = 1L;

    public JSONException(IOException e) {
        super(e);
    }

    public JSONException(String message) {
        super(message);
    }
}
