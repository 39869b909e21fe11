/*
 * Describes one service entry of a service description document. Type, title and URI are fixed and
 * required when it is built. Usages and resource types are kept exactly as passed in, or it
 * carries an identifier in their place. Optional settings are added later through setters, such as
 * default status, shape URIs, service id, preferred size or width and height, and short label.
 * Getters return the stored objects themselves, arrays included, so changes callers make to them
 * are seen here.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.Size;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Assert;

public class ServiceDescriptor {
    
    /**
     * The kind of service the descriptor stands for; a value is required in every descriptor.
     */
    public enum Type {
        FACTORY,
        QUERY,
        SELECTION_DIALOG, 
        CREATION_DIALOG,
        FILTER,
        HOME,
        MODULE,
        RPC
    }
    
    private final Type fType;
    private final String fTitle;
    private final URI fURI;
    private final String[] fUsages;
    private final String[] fResourceTypes;
    private boolean fIsDefault;
    /**
     * Null until the first addShapeURI call.
     */
    private List<URI> fShapeURIs;
    private String fServiceId;
    private Size fPreferredSize;
    private String fShortLabel;
    private String fIdentifier;
    private String fPreferredWidth;
    private String fPreferredHeight;
    
    /**
     * Creates a new descriptor of the service description document, named by an identifier (may
     * be null) instead of usages and resource types.
     */
    public ServiceDescriptor(Type type, String title, URI uri, String identifier) {
        // The other constructor checks type, title and uri for null. Usages and resource types
        // stay null here, and the identifier itself may be null.
        this(type, title, uri, null, null);
        fIdentifier = identifier;
    }

    /**
     * Creates a new descriptor.
     */
    public ServiceDescriptor(Type type, String title, URI uri, String[] usages, String[] resourceTypes) {
        // Assert.isNotNull throws Eclipse's AssertionFailedException when any of the three
        // required values is null.
        Assert.isNotNull(type);
        Assert.isNotNull(title);
        Assert.isNotNull(uri);
        fType = type;
        fTitle = title;
        fURI = uri;
        fUsages = usages;
        fResourceTypes = resourceTypes;
        // Every descriptor starts as not default; only setDefault can change this.
        fIsDefault = false;
    }

    public Type getType() {
        return fType;
    }

    public String getTitle() {
        return fTitle;
    }

    public URI getURI() {
        return fURI;
    }
    
    public String[] getUsages() {
        return fUsages;
    }
    
    public boolean isDefault() {
        return fIsDefault;
    }
    
    public String[] getResourceTypes() {
        return fResourceTypes;
    }
    
    public void setDefault(boolean isDefault) {
        fIsDefault = isDefault;
    }
    
    public List<URI> getShapeURIs() {
        // With no shape added, callers get an empty list that cannot be changed. After that they
        // get the live list, which reflects later additions.
        if (fShapeURIs == null)
            return Collections.emptyList();
        return fShapeURIs;
    }
    
    public void addShapeURI(URI shapeURI) {
        // The list is created on first use, and duplicate URIs are kept.
        if (fShapeURIs == null) {
            fShapeURIs = new ArrayList<URI>();
        }
        fShapeURIs.add(shapeURI);
    }

    public Size getPreferredSize() {
        // Null until setPreferredSize is called.
        return fPreferredSize;
    }
    
    public void setPreferredSize(Size size) {
        fPreferredSize = size;
    }

    public void setShortLabel(String shortLabel) {
        fShortLabel = shortLabel;
    }
    
    public String getShortLabel() {
        return fShortLabel;
    }

    public void setServiceId(String serviceId) {
        fServiceId = serviceId;
    }
    
    public String getServiceId() {
        return fServiceId;
    }

    public String getIdentifier() {
        // Set only by the identifier constructor; it is null for descriptors built with usages and
        // resource types.
        return fIdentifier;
    }

    public void setPreferredWidth(String width) {
        fPreferredWidth = width;
    }

    public String getPreferredWidth() {
        // Stored as a string, separate from the Size set by setPreferredSize.
        return fPreferredWidth;
    }

    public void setPreferredHeight(String height) {
        fPreferredHeight = height;
    }

    public String getPreferredHeight() {
        return fPreferredHeight;
    }
}
