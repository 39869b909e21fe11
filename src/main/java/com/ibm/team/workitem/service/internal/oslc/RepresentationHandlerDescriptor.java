/*
 * Describes one representation handler declared in an extension configuration element, and says
 * which requests that handler can serve. As each child element reaches processChild, it records
 * one of three things: the extension service that supplies the handler, a content-type and version
 * pair from a "handles" child, or a resource type from a "handlesType" child. handles() then tests
 * a request's content type, version and resource type against these records. start, stop and
 * getHandler all go through the recorded extension service, so an "extensionService" child must
 * have been processed before any of them is called.
 */
package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.calm.foundation.common.ContentType;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.foundation.common.util.FoundationLog;
import com.ibm.team.repository.common.transport.AbstractElementDescriptor;
import com.ibm.team.repository.common.transport.TeamServiceRegistryException;
import com.ibm.team.repository.common.transport.registry.ExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.transport.registry.IExtensionServiceElementDescriptor;
import com.ibm.team.repository.common.util.ExtensionRegistryReader;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IConfigurationElement;

public class RepresentationHandlerDescriptor extends AbstractElementDescriptor {

    /**
     * Messages are logged under the ExtensionRegistryReader logger name, not under this class's
     * name.
     */
    private static final FoundationLog LOGGER = FoundationLog.getLog(ExtensionRegistryReader.class);

    /**
     * Passed to the superclass constructor as the expected name of the configuration element.
     */
    private static final String ELEMENT = "resourceRepresentationHandler";
    private static final String HANDLES = "handles";
    private static final String HANDLES_TYPE = "handlesType";
    private static final String ATTR_CONTENT_TYPE = "contentType";
    private static final String ATTR_SELECTOR = "selector";
    private static final String ATTR_TYPE = "type";
    private static final String ATTR_VERSION = "version";

    /**
     * Immutable value pair that handles() looks up with List.contains, so two instances with equal
     * content type and version count as the same entry.
     */
    private static class Combination {
        private final ContentType fContentType;
        private final Version fVersion;

        public Combination(ContentType contentType, Version version) {
            Assert.isNotNull(contentType);
            Assert.isNotNull(version);
            this.fContentType = contentType;
            this.fVersion = version;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality needs the exact same runtime class, not just a subtype.
            if (getClass() != obj.getClass())
                return false;
            Combination other = (Combination) obj;
            if (fContentType.equals(other.fContentType) && fVersion.equals(other.fVersion)) {
                return true;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // XOR of the two hashes gives equal pairs equal hash codes, which keeps equals and
            // hashCode consistent.
            return fContentType.hashCode() ^ fVersion.hashCode();
        }

        @Override
        public String toString() {
            return fContentType.toString() + " - " + fVersion.toString(); //$NON-NLS-1$
        }
    }

    /**
     * Set only by an "extensionService" child; if several appear, the last one processed wins.
     */
    private IExtensionServiceElementDescriptor<IRepresentationHandler> fExtensionServiceElementDescriptor;
    /**
     * One entry per "handles" child, in the order they are processed; duplicate pairs are kept.
     */
    private List<Combination> fCombinations;

    /**
     * Filled from "handlesType" children; when it is null or empty, handles() puts no limit on the
     * resource type.
     */
    private List<String> fResourceType;

    protected RepresentationHandlerDescriptor(IConfigurationElement element) {
        super(element, ELEMENT);
    }

    void start() throws TeamServiceRegistryException {
        fExtensionServiceElementDescriptor.start();
    }

    void stop() throws TeamServiceRegistryException {
        fExtensionServiceElementDescriptor.stop();
    }

    /**
     * The content type and version must first equal one recorded pair; only then is the resource
     * type checked. A "handles" child with no version attribute is stored as ANY_VERSION, so it
     * matches only when the caller passes a Version equal to ANY_VERSION.
     */
    public boolean handles(ContentType ct, IResource resource, Version version) {
        Combination combination = new Combination(ct, version);
        if (!fCombinations.contains(combination)) {
            return false;
        }
        // resource.getType() is called only when a type list is present, so the resource argument
        // is used only in that case.
        if (fResourceType != null && !fResourceType.isEmpty() && !fResourceType.contains(resource.getType())) {
            return false;
        }
        return true;
    }

    /**
     * Returns one entry per recorded pair, so a content type listed with two versions appears
     * twice; the returned collection is read-only.
     */
    public Collection<ContentType> getContentTypes() {
        List<ContentType> cts = new ArrayList<ContentType>();
        for (Combination combination : fCombinations) {
            cts.add(combination.fContentType);
        }
        return Collections.unmodifiableCollection(cts);
    }

    /**
     * Returns null when the registry cannot supply the implementation; the failure is logged, not
     * thrown.
     */
    public IRepresentationHandler getHandler() {
        IRepresentationHandler impl = null;
        try {
            impl = fExtensionServiceElementDescriptor.getImplementation();
        } catch (TeamServiceRegistryException e) {
            LOGGER.error(e.getMessage(), e);
        }
        return impl;
    }

    @Override
    protected void processChild(IConfigurationElement child) {
        final String name = child.getName();
        // Child element names are compared without regard to case.
        if (name.equalsIgnoreCase("extensionService")) { //$NON-NLS-1$
            IExtensionServiceElementDescriptor<IRepresentationHandler> svc = new ExtensionServiceElementDescriptor<IRepresentationHandler>(
                    child, IRepresentationHandler.class);
            fExtensionServiceElementDescriptor = svc;
        } else if (name.equalsIgnoreCase(HANDLES)) {
            String contentType = child.getAttribute(ATTR_CONTENT_TYPE);
            String selector = child.getAttribute(ATTR_SELECTOR);
            String version = child.getAttribute(ATTR_VERSION);
            // The contentType attribute is required, while selector may be absent and is passed on
            // as null.
            Assert.isNotNull(contentType);
            Combination combo;
            // A missing version attribute becomes ANY_VERSION rather than null, which satisfies
            // Combination's non-null assertion.
            combo = new Combination(new ContentType(contentType, selector), version != null ? new Version(version)
                    : OSLCCoreIdentifiers.ANY_VERSION);
            if (fCombinations == null)
                fCombinations = new ArrayList<Combination>();
            fCombinations.add(combo);
        } else if (name.equalsIgnoreCase(HANDLES_TYPE)) {
            String type = child.getAttribute(ATTR_TYPE);
            if (fResourceType == null) {
                // The list is created on the first "handlesType" child, with a small initial
                // capacity.
                fResourceType = new ArrayList<String>(2);
            }
            // The type attribute is added as read, without a null check.
            fResourceType.add(type);
        } else {
            // Children this class does not recognise are handed to the superclass.
            super.processChild(child);
        }
    }
}
