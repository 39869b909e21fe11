/*
 * Multimap from request parameter names to values that keeps every value given for a name, in
 * arrival order. createFromQueryString parses "a=1&b=2" into it, URL-decoding each name and value
 * with the given encoding and wrapping values in Parameter. A Parameter can itself be parsed again
 * as a nested query string through getChildParameters. Readers get either the first value of a
 * name or a read-only view of all of them.
 */
package com.ibm.team.workitem.service.internal.roa;

import com.ibm.team.repository.common.util.NLS;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;

public class RequestParameters {

    /**
     * Shared by every caller, for example ResourceContext.getParentResource. addParameter would
     * change it for all of them, so it must stay unmodified.
     */
    public static final RequestParameters EMPTY = new RequestParameters();

    /**
     * Plain string parameter as built from query strings: always text/plain in UTF-8, never a file
     * upload, and with no value name.
     */
    public static final class Parameter implements IRequestParameter {

        private final String fValue;

        public Parameter(final String v) {
            Assert.isNotNull(v);
            fValue = v;
        }

        public String getContentType() {
            return ContentType.TEXT_PLAIN.getMimeType();
        }

        /**
         * Encodes the value with getCharacterEncoding (UTF-8); each call returns a fresh stream.
         */
        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(fValue
                    .getBytes(getCharacterEncoding()));
        }

        /**
         * Obtain the size of the parameter value.
         * @return The size of the parameter value. Note this value may be zero.
         * @see com.ibm.team.workitem.service.internal.roa.IRequestParameter#getSize()
         */
        public long getSize() {
            // Counts chars, not encoded bytes: "é" gives size 1, although getInputStream yields 2
            // bytes for it in UTF-8.
            return fValue.length();
        }

        public String getValue() {
            return fValue;
        }

        public String getCharacterEncoding() {
            return "UTF-8"; //$NON-NLS-1$
        }

        public String getValueName() {
            // This is not required for simple parameters
            return null;
        }

        public boolean isFileUpload() {
            // This will never be a file upload for simple parameters
            return false;
        }

        /**
         * Decodes the value once more before parsing it, because createFromQueryString splits on
         * '&' and '=' before decoding. For example, the value "x%3D1%26y%3D2" becomes "x=1&y=2",
         * which yields parameters x=1 and y=2. A malformed escape such as "%zz" makes URLDecoder
         * throw IllegalArgumentException, which is turned into BadRequestException.
         */
        public RequestParameters getChildParameters()
                throws BadRequestException {
            try {
                final String decoded = URLDecoder.decode(getValue(),
                        getCharacterEncoding());
                return RequestParameters.createFromQueryString(decoded,
                        getCharacterEncoding());
            } catch (final UnsupportedEncodingException e) {
                throw new BadRequestException(
                        NLS
                                .bind(
                                        Messages
                                                .getServerString("RequestParameters.UNSUPPORTED_ENCODING"), //$NON-NLS-1$
                                        getCharacterEncoding()), e);
            } catch (final IllegalArgumentException e) {
                throw new BadRequestException(e.getLocalizedMessage(), e);
            }
        }

    }

    /**
     * Names have no defined order in the HashMap; each name's list keeps its values in the order
     * they were added.
     */
    private final Map<String, List<IRequestParameter>> fParameters = new HashMap<String, List<IRequestParameter>>();

    /**
     * A duplicate name appends to that name's list instead of replacing it, so "a=1&a=2" keeps
     * both values. A list is created only together with its first value, so no stored list is
     * empty.
     */
    public void addParameter(final String name, final IRequestParameter value) {
        List<IRequestParameter> values = fParameters.get(name);
        if (values == null) {
            values = new ArrayList<IRequestParameter>(1);
            fParameters.put(name, values);
        }
        values.add(value);
    }

    public boolean isEmpty() {
        return fParameters.isEmpty();
    }

    /**
     * Returns the map's live key view: later addParameter calls show up in it, and removing a name
     * from it removes that name's values.
     */
    public Collection<String> getParameterNames() {
        return fParameters.keySet();
    }

    /**
     * Never returns null. An unknown name gives an empty immutable list; a known name gives a
     * read-only view that reflects later additions.
     */
    public List<IRequestParameter> getParameters(final String name) {
        final List<IRequestParameter> values = fParameters.get(name);
        if (values == null) {
            return Collections.emptyList();
        }
        return Collections.unmodifiableList(values);
    }

    public boolean hasParameter(final String name) {
        return fParameters.containsKey(name);
    }

    /**
     * Returns the first value added under the name, or null when the name is absent.
     */
    public IRequestParameter getParameter(final String name) {
        final List<IRequestParameter> values = fParameters.get(name);
        if (values != null && values.size() > 0) {
            return values.get(0);
        }
        return null;
    }

    public static RequestParameters createFromQueryString(final String query,
            final String characterEncoding) throws UnsupportedEncodingException {
        final RequestParameters result = new RequestParameters();
        createFromQueryString(result, query, characterEncoding);
        return result;
    }

    /**
     * Fills an existing instance, so several query strings can be merged into one; a null or ""
     * query adds nothing.
     */
    public static void createFromQueryString(
            final RequestParameters requestParams, final String query,
            final String characterEncoding)
            throws UnsupportedEncodingException {
        if (query == null || query.length() == 0) {
            return;
        }
        // Each '&'-separated part is split at its first '=' only, so "a=b=c" gives name "a" with
        // value "b=c". A part with no '=', such as "flag", gets the value "". An empty inner part,
        // as in "a=1&&b=2", adds a parameter whose name and value are both "".
        final String[] parts = query.split("&"); //$NON-NLS-1$
        for (final String part : parts) {
            final String name;
            String value;
            final int equalsPos = part.indexOf('=');
            if (equalsPos == -1) {
                name = part;
                value = ""; //$NON-NLS-1$
            } else {
                name = part.substring(0, equalsPos);
                value = part.substring(equalsPos + 1);
            }
            // Splitting happens before decoding, so an encoded "%26" stays inside one value
            // instead of starting a new parameter; decoding also turns '+' into a space. An
            // unknown encoding throws UnsupportedEncodingException to the caller.
            requestParams.addParameter(URLDecoder.decode(name,
                    characterEncoding), new Parameter(URLDecoder.decode(value,
                    characterEncoding)));
        }
    }

}
