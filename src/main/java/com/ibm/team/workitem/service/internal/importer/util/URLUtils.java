/*
 * Builds URL query strings from name-to-values maps, URL-encoding every name and value with the
 * charset that HttpUtil names.
 */
package com.ibm.team.workitem.service.internal.importer.util;

import com.ibm.team.repository.common.transport.HttpUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class URLUtils {

    public static String urlEncode(String string) {
        try {
            // A null string makes URLEncoder throw NullPointerException.
            return URLEncoder.encode(string, HttpUtil.CharsetEncoding.UTF8.toString());
        } catch (UnsupportedEncodingException e) {
            // If the charset is not supported, the string comes back unencoded.
            return string;
        }
    }

    /**
     * Every value in every list becomes its own pair, in each map's iteration order, e.g.
     * {a:[1,2]} and {b:['x&y']} give 'a=1&a=2&b=x%26y'. With no maps, or only empty ones, the
     * result is an empty string.
     */
    @SuppressWarnings("unchecked")
    public static String createURLParameters(Map<String, List<String>>... maps) {
        StringBuilder builder = new StringBuilder();

        for (Map<String, List<String>> map : maps) {
            for (String name : map.keySet()) {
                for (String value : map.get(name)) {
                    builder.append(URLConstants.PARAM_SEPARATOR).append(URLUtils.urlEncode(name));
                    builder.append(URLConstants.PARAM_EQUALS).append(URLUtils.urlEncode(value));
                }
            }
        }
        // Each pair was written with a leading '&', so the first character is dropped: '&a=1&b=2'
        // becomes 'a=1&b=2'.
        return builder.length() > 0 ? builder.substring(1) : ""; // remove first PARAM_SEPARATOR
    }
}
