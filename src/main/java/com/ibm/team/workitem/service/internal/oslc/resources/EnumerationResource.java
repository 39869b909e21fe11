/*
 * Serves one project area's enumeration as a read-only collection of literal resources, addressed
 * by the project-area UUID and enumeration identifier bound into its path. The enumeration, its
 * literal resources and the project area are each resolved on first use and cached in fields, so
 * one instance answers repeated lookups without new repository calls. Child lookup, listing and
 * external-value search all go through the cached literal list, and listing collapses literals
 * that share an external representation. Last-modified time, ETag and access context come from the
 * project area, and an alias is derived from the enumeration's external value. Create and update
 * are not supported.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.Location;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.common.internal.WorkItemCommon;
import com.ibm.team.workitem.common.model.AttributeType;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IEnumeration;
import com.ibm.team.workitem.common.model.ILiteral;
import com.ibm.team.workitem.common.model.ItemProfile;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAccessControlledCollectionResource;
import com.ibm.team.workitem.service.internal.oslc.IAliasedCollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResource;
import com.ibm.team.workitem.service.internal.oslc.ICollectionResult;
import com.ibm.team.workitem.service.internal.oslc.IMultiTypedResource;
import com.ibm.team.workitem.service.internal.oslc.IPath;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.ITypedCollectionResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.VariablePath;
import com.ibm.team.workitem.service.internal.oslc.trs.resources.enumeration.EnumerationBaseResource;

import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EnumerationResource extends Resource implements ICollectionResource, IAccessControlledCollectionResource, IMultiTypedResource, ITypedCollectionResource, IAliasedCollectionResource {
    private static final String              HANDLER_ID          = "com.ibm.team.workitem.resourceHandler.enumeration"; //$NON-NLS-1$
    private static final String              VAR_PROJECT_AREA_ID = "projectAreaId";                                     //$NON-NLS-1$
    private static final String              VAR_ENUMERATION_ID  = "enumerationId";                                     //$NON-NLS-1$

    private final WorkItemCommon             fWorkItemCommon;
    /**
     * Cached enumeration; it stays null until findEnumeration succeeds, so a failed lookup is
     * attempted again on the next call.
     */
    private IEnumeration<?>                  fEnumeration;
    /**
     * Literal resources built by findLiteralResources and shared by every lookup on this instance.
     */
    private List<LiteralResource>            fLiteralResources;
    private IProjectArea                     fProjectArea;

    public EnumerationResource(ResourceContext context, WorkItemCommon workItemCommon) {
        super(context, "literal"); //$NON-NLS-1$
        fWorkItemCommon = workItemCommon;
    }
    
    /**
     * Only builds the context and wraps it; nothing is resolved until a lookup method runs.
     */
    public static EnumerationResource createResource(IAttribute attribute, WorkItemCommon workItemCommon) {
        ResourceContext context = createContext(attribute);
        EnumerationResource resource = new EnumerationResource(context, workItemCommon);
        return resource;
    }
    
    /**
     * Binds the attribute's project-area UUID and its attribute type, which serves as the
     * enumeration identifier, into the path template registered for this handler. The context
     * carries both the concrete path and the template, and the getters read the two variables back
     * from it.
     */
    public static ResourceContext createContext(IAttribute attribute) {
        Map<String, String> bindings = new HashMap<String, String>();
        bindings.put(VAR_PROJECT_AREA_ID, attribute.getProjectArea().getItemId().getUuidValue());
        bindings.put(VAR_ENUMERATION_ID, attribute.getAttributeType());
        VariablePath variablePath =  ResourceHandlerRegistry.getInstance().getPath(HANDLER_ID);
        IPath actualPath = variablePath.bind(bindings);
        return new ResourceContext(actualPath, variablePath.getVariablePath());
    }

    /**
     * Checks run in order: an unknown type identifier gives not-found, and a known type that is
     * neither a single-value nor a list enumeration gives a bad request. Only then is the
     * enumeration resolved, and a null result is again reported as not-found.
     */
    private IEnumeration<?> findEnumeration() throws TeamRepositoryException, BadRequestException {
        if (fEnumeration == null) {
            IProjectAreaHandle projectArea = getProjectAreaHandle();
            String enumerationId = getContext().getPathVariable(VAR_ENUMERATION_ID);
            
            AttributeType attributeType = AttributeTypes.getAttributeType(enumerationId);
            if (attributeType == null) {
                throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(enumerationId));
            }

            if ( (! AttributeTypes.isEnumerationAttributeType(attributeType.getIdentifier())) && (! AttributeTypes.isEnumerationListAttributeType(attributeType.getIdentifier()))) {
                throw new BadRequestException(NLS.bind(Messages.getClientString("EnumerationResource.NOT_AN_ENUM"), attributeType.getIdentifier())); //$NON-NLS-1$
            }
            
            fEnumeration = fWorkItemCommon.internalResolveEnumeration(projectArea, enumerationId, null);
            
            if (fEnumeration == null) {
                throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(enumerationId));
            }
        }
        return fEnumeration;
    }

    @Override
    public IResource getChildResource(String name) throws TeamRepositoryException, BadRequestException {
        // Returns the first literal, in enumeration order, whose identifier or external
        // representation equals the name; a name that matches none raises ItemNotFoundException
        // instead of returning null.
        List<LiteralResource> literalResources = findLiteralResources();
        for (LiteralResource literalResource : literalResources)
            if (literalResource.matchesIdentifier(name) || literalResource.matchesExternalRepresentation(name))
                return literalResource;
        throw new ItemNotFoundException(ResourceUtils.getNotFoundMessage(name));
    }

    /**
     * Unlike getChildResource, collects every literal with the given external representation, so
     * duplicates are all returned; an empty array means no match.
     */
    public LiteralResource[] findLiteralResourcesWithExternalValue(String externalValue) throws TeamRepositoryException, BadRequestException {
        List<LiteralResource> literals = new ArrayList<LiteralResource>();
        List<LiteralResource> literalResources = findLiteralResources();
        for (LiteralResource literalResource : literalResources) {
            if (literalResource.matchesExternalRepresentation(externalValue))
                literals.add(literalResource);
        }
        return literals.toArray(new LiteralResource[literals.size()]);
    }
    
    @Override
    public ICollectionResult getChildResources(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
        List<IResource> result = new ArrayList<IResource>();
        Set<String> externalValueRepresentations = new HashSet<String>();
        // literals sharing a non-empty external representation are listed only once
        for (LiteralResource literalResource : findLiteralResources()) {
            String externalValueRepresentation = literalResource.getExternalRepresentation();
            // Literals whose external representation is null or empty are always kept; otherwise
            // Set.add returns false on a repeat. For example, literals A, B and C with
            // representations x, "" and x yield A and B.
            if (externalValueRepresentation == null || externalValueRepresentation.isEmpty() || externalValueRepresentations.add(externalValueRepresentation)) {
                result.add(literalResource);
            }
        }
        return new CollectionResult(result);
    }

    public List<LiteralResource> findLiteralResources() throws TeamRepositoryException, BadRequestException {
        if (fLiteralResources == null) {
            fLiteralResources = new ArrayList<LiteralResource>();
            IEnumeration<?> enumeration = findEnumeration();
            if (enumeration != null) {
                List<?> literals = enumeration.getEnumerationLiterals();
                for (Object object : literals) {
                    // Each element is cast to ILiteral, so a non-literal entry in the
                    // enumeration's list would raise ClassCastException.
                    ILiteral literal = (ILiteral) object;
                    fLiteralResources.add(LiteralResource.createLiteralResource(this, literal, fWorkItemCommon));
                }
            }
        }
        return fLiteralResources;
    }

    @Override
    public String getTitle() throws TeamRepositoryException, BadRequestException {
        // The title is the raw enumeration identifier from the path and is available without
        // resolving anything.
        return getContext().getPathVariable(VAR_ENUMERATION_ID);
    }

    @Override
    public Timestamp getLastModified() throws TeamRepositoryException, BadRequestException {
        // Last-modified time and ETag both come from the resolved project area, not from the
        // enumeration itself.
        return new Timestamp(getProjectArea().modified().getTime());
    }

    @Override
    public String getETag() throws TeamRepositoryException, BadRequestException {
        return getProjectArea().getStateId().getUuidValue();
    }

    private IProjectAreaHandle getProjectAreaHandle() throws BadRequestException {
        // Converts the projectAreaId path variable into a project-area handle through
        // ResourceUtils.getHandle.
        return (IProjectAreaHandle) ResourceUtils.getHandle(IProjectArea.ITEM_TYPE, getContext().getPathVariable(VAR_PROJECT_AREA_ID));
    }

    private IProjectArea getProjectArea() throws TeamRepositoryException, BadRequestException {
        if (fProjectArea == null)
            fProjectArea = (IProjectArea) fWorkItemCommon.getAuditableCommon().resolveAuditable(getProjectAreaHandle(), ItemProfile.PROJECT_AREA_DEFAULT, null);
        return fProjectArea;
    }

    public String getEnumerationId() {
        return getContext().getPathVariable(VAR_ENUMERATION_ID);
    }

    public String getProjectAreaId() {
        return getContext().getPathVariable(VAR_PROJECT_AREA_ID);
    }

    @Override
    public Location getLocation() throws TeamRepositoryException, BadRequestException {
        return null;
    }

    @Override
    public IResource createResource(List<RequestParameters> parameters, boolean store) throws TeamRepositoryException, BadRequestException {
        throw new UnsupportedOperationException();
    }

    @Override
    public ICollectionResource update(List<RequestParameters> parameters, boolean store) throws TeamRepositoryException, BadRequestException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IResource getAlias() throws TeamRepositoryException, BadRequestException {
        // Trims the external value and drops a single trailing slash or backslash, so "abc/"
        // becomes "abc" and "abc//" becomes "abc/". A value that is empty after this, or an alias
        // whose URI equals this resource's own, yields null, so a resource is never aliased to
        // itself.
        String externalValue = findEnumeration().getExternalValue();
        if (externalValue != null) {
            externalValue = externalValue.trim();
            if (externalValue.endsWith("/") || externalValue.endsWith("\\")) //$NON-NLS-1$ //$NON-NLS-2$
            externalValue = externalValue.substring(0, externalValue.length() - 1);
            if (externalValue.length() > 0) {
                IResource aliasResource = getAliasURI(externalValue);
                if (aliasResource == null || getURI().equals(aliasResource.getURI())) {
                    return null;
                }
                return aliasResource;
            }
        }
        return null;
    }

    private IResource getAliasURI(String externalValue) throws TeamRepositoryException {
        URI uri = null;
        try {
            // Parsing with the path-only constructor is tried first, and on URISyntaxException
            // ResourceUtils.createURI is tried instead. An absolute result is used as-is; a
            // relative one is resolved through EnumerationBaseResource for this project area.
            uri = new URI(null, null, externalValue, null);
        } catch (URISyntaxException e) {
            uri = ResourceUtils.createURI(externalValue);
        }
        if (uri != null) {
            IResource aliasResource = uri.isAbsolute() ? new URIResource(uri) : EnumerationBaseResource.createResource(getProjectAreaId(), externalValue);
            return aliasResource;
        }
        return null;
    }

    @Override
    public IResource getAccessContext() throws TeamRepositoryException, BadRequestException {
        // The process service is fetched through WorkItemCommon on each call. The cached project
        // area supplies the UUID, and the returned string is parsed with URI.create.
        IProcessServerService processService = fWorkItemCommon.getService(IProcessServerService.class);
        URI accUri = URI.create(processService.getAccUriForProject(getProjectArea().getItemId().getUuidValue()));
        return new URIResource(accUri);
    }
}
