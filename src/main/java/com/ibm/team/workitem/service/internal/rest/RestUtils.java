/*
 * Static helpers for REST handlers: checks on request parameters and flags, conversion of id
 * strings into repository item handles, typed reads from JSON objects, URI and HTML text helpers,
 * and tests on headers of the current servlet request. None of the helpers keeps state. The two
 * header tests read the request bound to the current service context and return false when there
 * is no context or no request.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.utils.DateUtils;
import com.ibm.team.repository.service.internal.TeamServiceContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class RestUtils {

    /**
     * Blank counts as unset: null, empty or whitespace only, e.g. "  " gives false.
     */
    public static boolean isParameterSet(String parameter) {
        if (parameter == null || parameter.trim().length() <= 0)
            return false;
        return true;
    }

    public static boolean isParameterSet(Object[] array) {
        if (array == null || array.length <= 0)
            return false;
        return true;
    }

    public static boolean isTrue(Boolean parameter) {
        if (parameter == null || !parameter)
            return false;
        return true;
    }

    /**
     * Only an explicit FALSE gives false; null is taken as true, the reverse of isTrue.
     */
    public static boolean isNullOrTrue(Boolean parameter) {
        if (parameter != null && !parameter)
            return false;
        return true;
    }

    /**
     * Clamps into [min, max], e.g. bounded(15, 1, 10) is 10 and bounded(-3, 0, 10) is 0; if min
     * exceeds max the result is max.
     */
    public static int bounded(int number, int min, int max) {
        return Math.min(Math.max(number, min), max);
    }

    /**
     * Throws an IllegalArgumentException without a message when the parameter is blank.
     */
    public static void checkParameter(String parameter) {
        if (!isParameterSet(parameter)) {
            throw new IllegalArgumentException();
        }
    }

    public static IProjectAreaHandle getProjectArea(String projectAreaItemId) {
        if (!isParameterSet(projectAreaItemId))
            throw new IllegalArgumentException("No project area set");

        return (IProjectAreaHandle) RestUtils.createItemHandle(IProjectArea.ITEM_TYPE, projectAreaItemId);
    }

    public static IItemHandle createItemHandle(IItemType itemType, String itemId) {
        return createItemHandle(itemType, itemId, null);
    }

    /**
     * A malformed id fails in UUID.valueOf, the same call isUUID uses as its test; a null state id
     * gives a handle with no state.
     */
    public static IItemHandle createItemHandle(IItemType itemType, String itemIdValue, String stateIdValue) {
        UUID itemId = UUID.valueOf(itemIdValue);
        UUID stateId = stateIdValue != null ? UUID.valueOf(stateIdValue) : null;

        return itemType.createItemHandle(itemId, stateId);
    }

    /**
     * value must be non-null because equals is called on it; null elements of the array simply
     * don't match.
     */
    public static boolean contains(String[] array, String value) {
        for (String element : array) {
            if (value.equals(element)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Parallel arrays: returns the value at the first index whose identifier matches, or null when
     * none does.
     */
    public static String findValue(String identifier, String[] identifiers, String[] values) {
        for (int i = 0; i < identifiers.length; ++i) {
            if (identifier.equals(identifiers[i]))
                return values[i];
        }

        return null;
    }

    /**
     * Accepts a Long as is, or any value whose string form parses as a long, e.g. "42" or an
     * Integer 42; other values throw NumberFormatException.
     */
    public static Long getLong(JSONObject object, String key) {
        Object value = object.get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof Long) {
            return (Long) value;
        }

        return Long.parseLong(value.toString());
    }

    public static String getString(JSONObject object, String key) {
        Object value = object.get(key);
        if (value == null) {
            return null;
        }
        return value.toString();
    }

    /**
     * Parses the value's string form as an RFC 3339 timestamp and passes any ParseException on to
     * the caller.
     */
    public static Timestamp getTimestamp(JSONObject object, String key) throws ParseException {
        Object value = object.get(key);
        if (value == null) {
            return null;
        }
        return DateUtils.parseTimeRFC3339(value.toString());
    }

    /**
     * True if flags and bit share any set bit, e.g. isSet(6, 2) is true and isSet(6, 1) is false.
     */
    public static boolean isSet(int flags, int bit) {
        if ((flags & bit) != 0)
            return true;
        return false;
    }

    /**
     * Drops the scheme and authority and keeps path, query and fragment, e.g. an absolute URI with
     * path /a and query b=1 becomes /a?b=1.
     */
    public static String createRelativeLocationURL(Location location) {
        try {
            URI absolute = location.toAbsoluteUri();
            URI relative = new URI(null, null, absolute.getPath(), absolute.getQuery(), absolute.getFragment());
            return relative.toString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Uses Integer.parseInt, so a leading sign is accepted, while null or a value outside the int
     * range gives false.
     */
    public static boolean isInteger(String value) {
        try {
            Integer.parseInt(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isUUID(String value) {
        try {
            UUID.valueOf(value);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public static String escapeToHTML(String content) {
        return XMLString.createFromPlainText(content).getXMLText();
    }

    /**
     * Checks if the client's configuration versions header contains an RTC entry
     * starting with the given major version.
     * */
    public static boolean isNthClient(int major) {
        // Splits the configuration versions header into entries and returns true at the first
        // entry that contains the name followed by "=" and the major number.
        TeamServiceContext serviceContext = TeamServiceContext.getCurrent();
        if (serviceContext != null) {
            HttpServletRequest httpServletRequest = serviceContext.getHttpServletRequest();
            if (httpServletRequest != null) {
                String pattern = "com.ibm.team.rtc=" + major;
                String versions = httpServletRequest.getHeader("X-com-ibm-team-configuration-versions");
                List<String> splitVersions = HttpUtil.splitHashRuleHeader(versions);
                for (String v : splitVersions) {
                    if (v.contains(pattern)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns true if the user agent of the current request identifies the Visual Studio client.
     * */
    public static boolean isVSClient() {
        TeamServiceContext serviceContext = TeamServiceContext.getCurrent();
        if (serviceContext != null) {
            HttpServletRequest httpServletRequest = serviceContext.getHttpServletRequest();
            if (httpServletRequest != null) {
                // Substring test on the user-agent header; a missing header gives false.
                String userAgent = httpServletRequest.getHeader("user-agent");
                if (userAgent != null && userAgent.contains("RTC_VS_Client")) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Never returns null: a null id array gives an empty list. Each id must be a valid UUID
     * string, and the caller chooses T through the unchecked cast.
     */
    public static <T extends IItemHandle> List<T>  createHandles(IItemType itemType, String[] itemIds) {
        ArrayList<T> handles = new ArrayList<T>();
        if (itemIds != null) {
            for (String itemId : itemIds) {
                handles.add((T) createItemHandle(itemType, itemId, null));
            };
            return handles;
        }
        return handles;
    }

    /**
     * Accepts "itemId" or "itemId;stateId" and splits at the first semicolon, e.g. "A;B" gives
     * item A with state B; without a semicolon the handle has no state.
     */
    public static <T extends IItemHandle> T createStateHandle(IItemType itemType, String delimitedId) {
        String itemId;
        String stateId;
        int delimiterPos = delimitedId.indexOf(';');

        if (delimiterPos == -1) {
            itemId = delimitedId;
            stateId = null;
        } else {
            itemId = delimitedId.substring(0, delimiterPos);
            stateId = delimitedId.substring(delimiterPos + 1);
        }
        return (T) RestUtils.createItemHandle(itemType, itemId, stateId);
    }
}
