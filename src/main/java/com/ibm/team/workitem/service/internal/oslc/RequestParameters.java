package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.workitem.service.internal.util.HttpUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains a list of parameters as sent in an HTTP request.
 * 
 */
public class RequestParameters {

    /**
     * An empty RequestParameters instance that accepts any OSLC version.
     */
    public static final RequestParameters EMPTY = new RequestParameters(OSLCCoreIdentifiers.ANY_VERSION);

    /**
     * Maps each property to its values in insertion order. A key is only ever added together with
     * a list, so a present key normally has at least one value, except where setParameters stores
     * an empty collection.
     */
    private final Map<Property, List<IRequestParameter>> fParameters;
    private final Version fVersion;
    private final boolean fUsePutSemantics;

    public RequestParameters() {
        this(OSLCCoreIdentifiers.VERSION_DEFAULT);
    }

    public RequestParameters(Version version) {
        this(version, false);
    }

    /**
     * Creates a new instance of RequestParameters.
     * 
     * @param version the OSLC version for the request
     * @param usePutSemantics If <tt>true</tt> indicates that PUT semantics should be used. If <tt>false</tt> then POST or PATCH
     *            semantics should be used.
     */
    public RequestParameters(Version version, boolean usePutSemantics) {
        // Each instance made through the public constructors gets its own map. EMPTY is shared, so
        // adding to it changes it for every caller.
        this(new HashMap<Property, List<IRequestParameter>>(), version, usePutSemantics);
    }

    private RequestParameters(Map<Property, List<IRequestParameter>> parameters, Version version, boolean usePutSemantics) {
        fParameters = parameters;
        fVersion = version;
        fUsePutSemantics = usePutSemantics;
    }

    /**
     * Adds another parameter.
     * 
     * @param parameter
     *            The {@link Property} of the parameter.
     * @param value
     *            The value of the property.
     */
    public void addParameter(Property parameter, IRequestParameter value) {
        // The list is created lazily with capacity 1 because most properties carry a single value.
        // Repeated calls for the same property append rather than replace.
        List<IRequestParameter> list = fParameters.get(parameter);
        if (list == null) {
            list = new ArrayList<IRequestParameter>(1);
            fParameters.put(parameter, list);
        }
        list.add(value);
    }
    
    /**
     * Replaces the current parameters for the given property with the new values.
     * 
     * @param parameter
     *            The {@link Property} of the parameter.
     * @param values
     *            The values of the property.
     */
    public void setParameters(Property parameter, Collection<? extends IRequestParameter> values) {
        // The values are copied into a new list, so later changes to the caller's collection do
        // not show through. An empty collection still registers the property, so hasParameter
        // returns true while getParameter returns null.
        List<IRequestParameter> list = new ArrayList<IRequestParameter>(values);
        fParameters.put(parameter, list); 
    }
    
    /**
     * Removes all parameter values for the given property. The previous collection of values is returned.
     * 
     * @param parameter the property to remove.
     * @return the old values for the property, or <tt>null</tt> if there were not values set for this property.
     */
    public Collection<IRequestParameter> removeParameter(Property parameter) {
        return fParameters.remove(parameter);
    }
    
    /**
     * Adds all the properties and values from the given <tt>RequestParamters</tt> instance to this instance.
     * 
     * @param other a <tt>RequestParameters</tt> instance containing all the properties and values that should be added to this
     *            instance.
     */
    public void addParameters(RequestParameters other) {
        // Values are appended after any existing ones for the same property, and duplicates are
        // kept. Passing this instance as other would add to a list while reading an unmodifiable
        // view of it.
        for(Property parameter : other.fParameters.keySet()) {
            List<IRequestParameter> list = fParameters.get(parameter);
            if (list == null) {
                list = new ArrayList<IRequestParameter>(1);
                fParameters.put(parameter, list);
            }
            list.addAll(other.getParameters(parameter));
        }
    }

    /**
     * Indicates if the parameters set is empty.
     * 
     * @return <tt>true</tt> if the paramters set is emtpy.
     */
    public boolean isEmpty() {
        return fParameters.isEmpty();
    }

    /**
     * Returns a list of all the values for the given property.
     * 
     * @param parameter the property whose values should be returned
     * @return a list of values for the given property. This list is unmodifiable. Return an empty list of there are no values for
     *         this property.
     */
    public List<IRequestParameter> getParameters(Property parameter) {
        List<IRequestParameter> list = fParameters.get(parameter);
        if( list == null ) {
            return Collections.emptyList();
        } else {
            // This is a read-only view, not a copy, so later addParameter calls for the property
            // are visible through it.
            return Collections.unmodifiableList(list);
        }
    }

    /**
     * Indicates if the given property has any values.
     * 
     * @param parameter the property to be checked
     * @return <tt>true</tt> if the given property has any values set on this request.
     */
    public boolean hasParameter(Property parameter) {
        // This checks key presence, not list size, so a property set to an empty collection still
        // counts as present.
        return fParameters.containsKey(parameter);
    }

    /**
     * Returns the first value of the property.
     * 
     * @param parameter
     *            The {@link Property} of the parameter.
     * @return The {@link IRequestParameter} or <code>null</code>.
     */
    public IRequestParameter getParameter(Property parameter) {
        List<IRequestParameter> list = fParameters.get(parameter);
        // The size check covers a property registered through setParameters with no values.
        if (list != null && list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    public Collection<Property> getProperties() {
        return Collections.unmodifiableSet(fParameters.keySet());
    }

    /**
     * Returns a query containing all of the properties and values set on this object, in URL-encoded form if <tt>encode</tt> is
     * <tt>true</tt>.
     * 
     * @param encode <tt>true</tt> if the property keys and values should be URL-encoded. If <tt>false</tt>, then text is appended
     *            directly. Pairs are always separated by the <tt>&</tt> character.
     * 
     * @return the query string.
     */
    public String toQueryString(boolean encode) {
        StringBuilder query = new StringBuilder();
        // Pair order follows HashMap iteration and is not stable across properties. Each value of
        // a multi-valued property becomes its own key=value pair; for example, two values for p
        // give "p=a&p=b".
        for(Map.Entry<Property, List<IRequestParameter>> entry : fParameters.entrySet()) {
            for(IRequestParameter value : entry.getValue()) {
                if( query.length() > 0 ) {
                    query.append('&');
                }
                // When encode is false, keys and values are appended verbatim, so any '&' or '='
                // inside them is not escaped.
                query.append(encode ? HttpUtils.urlEncode(entry.getKey().toString()) : entry.getKey());
                query.append('=');
                query.append(encode ? HttpUtils.urlEncode(value.getValue()) : value.getValue());
            }
        }

        return query.toString();
    }

    /**
     * Returns the OSLC version of the request.
     * 
     * @return the OSLC version.
     */
    public Version getOSLCVersion() {
        return fVersion;
    }

    /**
     * Indicates if PUT or POST semantics should be used for this request.
     * 
     * @return <tt>true</tt> if PUT semantics should be used for this request.
     */
    public boolean usePutSemantics() {
        return fUsePutSemantics;
    }

    /**
     * Creates a copy of this RequestParameters instance.
     * 
     * @return a copy of this RequestParameters instance.
     */
    public RequestParameters copy() {
        // The map and each value list are copied, so changes to the copy and the original stay
        // separate.
        RequestParameters copy = new RequestParameters(fVersion, fUsePutSemantics);
        copy.addParameters(this);
        return copy;
    }
}
