package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;

/**
 * Represents the configuration for a resource handler and contains the implementation.
 * 
 */
public class ResourceHandlerDescriptor extends AbstractElementDescriptor {
    /**
     * The logger is named after ExtensionRegistryReader, so messages appear under that class
     * rather than this one.
     */
    private static final FoundationLog LOGGER = FoundationLog.getLog(ExtensionRegistryReader.class);

    private static final String ELEMENT = "resourceHandler";
    private static final String ATTRIBUTE_RESOURCE_PATH = "resourcePath";
    private static final String ATTRIBUTE_ID = "id";
    private static final String ATTRIBUTE_COLLECTION = "collection";
    private static final String HANDLES_TYPE = "handlesType";
    private static final String ATTRIBUTE_TYPE = "type";
    private static final String SUPPORTED_VERSIONS = "supportedVersions";
    private static final String ATTRIBUTE_VERSION = "version";

    private IExtensionServiceElementDescriptor<IResourceHandler> fExtensionServiceElementDescriptor;
    private IPath fPath;
    private String fIdentifier; 
    private boolean fIsCollection;
    private List<String> fHandledTypes;
    private List<Version> fSupportedVersions;

    /**
     * Creates a new instance of this class.
     * 
     * @param element
     *            The {@link IConfigurationElement} of this extension
     */
    public ResourceHandlerDescriptor(IConfigurationElement element) {
        // The superclass is expected to call initialize and processChild for this element. The
        // handler descriptor stays null unless an extensionService child is present, and start,
        // stop and getHandler would then fail.
        super(element, ELEMENT);
    }

    /**
     * Starts the TeamService.
     * 
     * @throws TeamServiceRegistryException
     */
    void start() throws TeamServiceRegistryException {
        fExtensionServiceElementDescriptor.start();
    }

    /**
     * Stops the TeamService.
     * 
     * @throws TeamServiceRegistryException
     */
    void stop() throws TeamServiceRegistryException {
        fExtensionServiceElementDescriptor.stop();
    }

    /**
     * Returns the path of the resource
     * 
     * @return The path.
     */
    public IPath getResourcePath() {
        return fPath;
    }
    
    /**
     * Returns the identifier of the resource
     * 
     * @return The identifier.
     */
    public String getIdentifier() {
        return fIdentifier;
    }

    /**
     * Returns whether this resource is a collection or not.
     * 
     * @return <code>true</code>, if it is a collection otherwise <code>false</code>.
     */
    public boolean isCollection() {
        return fIsCollection;
    }

    /**
     * Returns the types handled by this resource handler.
     * 
     * @return the handled types, or an empty list if none are declared.
     */
    public List<String> getHandledTypes() {
        return fHandledTypes != null ? fHandledTypes : Collections.<String>emptyList();
    }
    
    public boolean supportsVersion(Version version) {
        // A request for ANY_VERSION matches every handler, whatever versions it declares.
        if( OSLCCoreIdentifiers.ANY_VERSION.equals(version) ) {
            return true;
        }
    
        // no declared versions means that all versions are supported
        if( fSupportedVersions == null || fSupportedVersions.contains(OSLCCoreIdentifiers.ANY_VERSION) ) {
            return true;
        } else {
            for(Version v : fSupportedVersions) {
                if( v.equals(version) ) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns the implementation of this implementation element.
     * 
     * @return The implementation of this implementation element.
     * @throws TeamServiceRegistryException
     */
    public IResourceHandler getHandler() throws TeamServiceRegistryException {
        try {
            return fExtensionServiceElementDescriptor.getImplementation();
        } catch (TeamServiceRegistryException exception) {
            // The error is logged here and then rethrown unchanged, so callers still see the
            // failure.
            LOGGER.error(exception.getMessage(), exception);
            throw exception;
        }
    }

    @Override
    protected void initialize() {
        super.initialize();
        // A missing resourcePath attribute is passed straight to Path.
        fPath = new Path(getAttribute(ATTRIBUTE_RESOURCE_PATH));
        fIdentifier = getAttribute(ATTRIBUTE_ID);
        // Boolean.valueOf is false for null or any value other than "true" in any case, so a
        // missing attribute means the resource is not a collection.
        fIsCollection = Boolean.valueOf(getAttribute(ATTRIBUTE_COLLECTION));
    }

    @Override
    protected void processChild(IConfigurationElement child) {
        String name = child.getName();
        // Element names are matched case-insensitively. A later extensionService child replaces an
        // earlier one.
        if (name.equalsIgnoreCase("extensionService")) {
            IExtensionServiceElementDescriptor<IResourceHandler> elementDescriptor = new ExtensionServiceElementDescriptor<IResourceHandler>(child, IResourceHandler.class);
            fExtensionServiceElementDescriptor = elementDescriptor;
        } else if( name.equalsIgnoreCase(HANDLES_TYPE) ) {
            String type = child.getAttribute(ATTRIBUTE_TYPE);
            // Empty or missing type attributes are skipped, so the list stays null until there is
            // a real type.
            if( type != null && type.length() > 0 ) {
                if( fHandledTypes == null ) {
                    fHandledTypes = new ArrayList<String>(2);
                }
                fHandledTypes.add(type);
            }
        } else if( name.equalsIgnoreCase(SUPPORTED_VERSIONS)) {
            String version = child.getAttribute(ATTRIBUTE_VERSION);
            if( version != null && version.length() > 0 ) {
                if( fSupportedVersions == null ) {
                    fSupportedVersions = new ArrayList<Version>(2);
                }
                // Once ANY_VERSION is recorded, other versions add nothing, because
                // supportsVersion then accepts every version anyway.
                if( fSupportedVersions.contains(OSLCCoreIdentifiers.ANY_VERSION) ) {
                    // once we've seen any_version, just ignore others
                } else if( OSLCCoreIdentifiers.ANY_VERSION.getIdentifier().equals(version) ) {
                    fSupportedVersions.add(OSLCCoreIdentifiers.ANY_VERSION);
                } else {
                    fSupportedVersions.add(new Version(version));
                }
            }
        } else {
            super.processChild(child);
        }
    }

}
