/*
 * Request parameter backed by a plain string, together with factories that build RequestParameters
 * from a map of parameter arrays or from a raw query string. Keys become Property objects through
 * ResourceUtils.createProperty with the shared default namespace context, so prefixed keys resolve
 * to namespaces. getChildParameters reads the value itself as a nested, URL-encoded query string.
 * The value is always served as UTF-8 plain text.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.util.NLS;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Map;

import org.eclipse.core.runtime.Assert;

/**
 * A request parameter whose value is given as a plain URL parameter value.
 */
public class URLParameter implements IRequestParameter {
    
    /**
     * Never null; the constructor asserts this.
     */
    private final String fValue;

    /**
     * Values are taken as already decoded. Each value of a repeated key is added as its own
     * parameter under the same property.
     */
    public static RequestParameters create(Map<String, String[]> parms, Version version) {
        RequestParameters parameters = new RequestParameters(version);
        for (String key : parms.keySet()){
            Property property = ResourceUtils.createProperty(key);
            for (String value : parms.get(key)) {
                parameters.addParameter(property, new URLParameter(value));
            }
        }
        return parameters;
    }
    
    public static RequestParameters createFromQueryString(String queryString, String characterEncoding, Version version) throws UnsupportedEncodingException {
        RequestParameters parameters = new RequestParameters(version);
        createFromQueryString(parameters, queryString, characterEncoding);
        return parameters;
    }
    
    /**
     * Entries are split on '&' before decoding, so an encoded %26 inside a value does not split
     * it. The first '=' separates name from value, and an entry without '=' gets an empty value:
     * "a=b=c&flag" gives a = "b=c" and flag = "".
     */
    public static void createFromQueryString(RequestParameters parameters, String queryString, String characterEncoding) throws UnsupportedEncodingException {
        if (queryString == null || queryString.length() == 0) 
            return;
        for (String entry: queryString.split("&")) {
            final String name, value;
            int equalPos = entry.indexOf('=');
            if (equalPos == -1) {
                name = entry;
                value = "";
            } else {
                name = entry.substring(0, equalPos);
                value = entry.substring(equalPos + 1);
            }
            Property property = ResourceUtils.createProperty(URLDecoder.decode(name, characterEncoding));
            parameters.addParameter(property, new URLParameter(URLDecoder.decode(value, characterEncoding)));
        }
    }

    /**
     * Creates an URI parameter
     * 
     * @param parameterValue the URI parameter value
     */
    public URLParameter(String parameterValue) {
        // A null value fails the assertion at construction instead of failing later in the
        // getters.
        Assert.isNotNull(parameterValue);
        fValue = parameterValue;
    }

    @Override
    public String getContentType() {
        return ContentType.TEXT_PLAIN.getMimeType();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return new ByteArrayInputStream(fValue.getBytes(getCharacterEncoding()));
    }

    @Override
    public long getSize() {
        // Counts the characters of the value.
        return fValue.length();
    }

    @Override
    public String getValue() {
        return fValue;
    }

    @Override
    public String getCharacterEncoding() {
        return "UTF-8";
    }

    @Override
    public String getValueName() {
        return null;
    }

    @Override
    public RequestParameters getChildParameters() throws BadRequestException {
        try {
            // The value is decoded once here and again, per name and value, by
            // createFromQueryString. So "a%3Db" becomes "a=b" and then parameter a with value "b".
            // A malformed escape makes URLDecoder throw IllegalArgumentException, which is
            // reported as a bad request.
            String queryString = URLDecoder.decode(getValue(), getCharacterEncoding());
            return createFromQueryString(queryString, getCharacterEncoding(), OSLCCoreIdentifiers.VERSION_DEFAULT);
        } catch (UnsupportedEncodingException e) {
            throw new BadRequestException(NLS.bind(Messages.getServerString("RequestParameters.UNSUPPORTED_ENCODING"), getCharacterEncoding()), e);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getLocalizedMessage(), e);
        }
    }

}
