package com.ibm.team.workitem.service.internal.roa.representations;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.service.internal.WorkItemServicePlugin;
import com.ibm.team.workitem.service.internal.roa.BadRequestException;
import com.ibm.team.workitem.service.internal.roa.IAttributeResource;
import com.ibm.team.workitem.service.internal.roa.ICompositeResource;
import com.ibm.team.workitem.service.internal.roa.IErrorResource;
import com.ibm.team.workitem.service.internal.roa.IResource;
import com.ibm.team.workitem.service.internal.roa.IResourceRepresentation;
import com.ibm.team.workitem.service.internal.roa.IResourceRequest;
import com.ibm.team.workitem.service.internal.roa.IRestService;
import com.ibm.team.workitem.service.internal.roa.RequestParameters;
import com.ibm.team.workitem.service.internal.roa.ResourceUtils;
import com.ibm.team.workitem.service.internal.roa.mappings.Mapping;
import com.ibm.team.workitem.service.internal.roa.resources.MappedParameters;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;

/**
 * Abstract resource representation supports the following common parameters:
 * <ul>
 * <li><em>_profile</em> comma-separated list of external attribute ids</li>
 * <li><em>_inline</em> comma-separated list of external attribute ids</li>
 * <li><em>_meta</em> comma-separated list of meta information to include</li>
 * </ul>
 */
public abstract class AbstractResourceRepresentation implements IResourceRepresentation {

    private static final String URL_PARAM_INLINE = "_inline"; //$NON-NLS-1$
    private static final String URL_PARAM_PROFILE = "_profile"; //$NON-NLS-1$
    private static final String URL_PARAM_META_PROFILE = "_meta"; //$NON-NLS-1$
    protected static final String META_PROFILE_ATTRIBUTE = "attribute"; //$NON-NLS-1$
    protected static final String META_PROFILE_TYPE = "type"; //$NON-NLS-1$
    protected static final String META_PROFILE_COLLECTION = "collection"; //$NON-NLS-1$

    /**
     * Shared by every instance and unmodifiable, so a caller cannot change the Vary list.
     * Responses differ by the Accept and Accept-Language headers.
     */
    private static final List<String> VARY_HEADERS = Collections.unmodifiableList(Arrays.asList("Accept", "Accept-Language"));
    
    private final String fBaseURL;
    private final IResource fResource;
    private final IResourceRequest fRequest;
    /**
     * The fields from here to fDepthProfile are filled lazily; null means not computed yet.
     * fProfile stays null when there is no _profile parameter, so in that case it is looked up
     * again on each call.
     */
    private Mapping fMapping;
    private MappedParameters fMappedParameters;
    private List<String> fProfile;
    private Set<String> fDepthProfile;
    private List<String> fMetaProfile;
    private int fStatus;
    private String fETag;
    private Timestamp fLastModified;
    /**
     * Each instance starts with ResourceUtils.maxAgeDefault(); setMaxAge replaces it.
     */
    private int fMaxAge = ResourceUtils.maxAgeDefault();
    
    /**
     * Creates the REST resource
     * 
     * @param resource  the resource; needs to be non-<code>null</code>
     * @param request  the current request object
     * @param baseURL
     *                  base URL of request, including the web application context
     *                  (e.g. &quot;http://host:port/context&quot;)
     *              
     */
    public AbstractResourceRepresentation(IResource resource, IResourceRequest request, String baseURL) {
        // Resource and base URL must be non-null. The request is not checked here, but
        // getParameters and getMappedParameters dereference it.
        Assert.isNotNull(resource);
        Assert.isNotNull(baseURL);
        fResource = resource;
        fRequest = request;
        fBaseURL = baseURL;
        // An error resource takes its HTTP status from its exception when it is built; every other
        // resource starts at 200. setStatus can change either later.
        if(resource instanceof IErrorResource) {
            fStatus = ResourceUtils.getHttpStatus(((IErrorResource) resource).getException());
        } else {
            fStatus = 200;
        }
    }

    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.roa.IResourceRepresentation#getLocationPath()
     */
    @Override
    public IPath getLocationPath() {
        return fResource.getPath();
    }
    
    /* (non-Javadoc)
     * @see com.ibm.team.workitem.service.internal.roa.IResourceRepresentation#resolve()
     */
    public abstract IResourceRepresentation resolve();

    //////////////////////////////////////////////////
    // Protected convenience/helper methods
    //////////////////////////////////////////////////

    protected IResource getResource() {
        return fResource;
    }
    
    protected String getRepositoryBaseURL() {
        return fBaseURL;
    }
    
    protected String getBaseURL() {
        StringBuilder b = new StringBuilder(fBaseURL);
        if (b.charAt(b.length() - 1) != '/')
            b.append('/');
        b.append(IRestService.SERVICE_ALIAS);
        b.append('/');
        return b.toString();
    }

    /**
     * Sets the HTTP response status code
     * 
     * @param status  the status code to set
     */
    public void setStatus(int status) {
        fStatus = status;
    }

    /**
     * Gets the HTTP response status code
     * 
     * @return  the status code
     */
    @Override
    public int getStatus() {
        return fStatus;
    }
    
    /**
     * Gets the entity tag, e.g. a revision number, a hash or a timestamp.
     * 
     * @return  the entity tag or <code>null</code> if none exists
     */
    @Override
    public String getETag() {
        return fETag;
    }
    
    /**
     * The server timestamp of the last modification of this resource.
     * 
     * @return the timestamp the resource was last modified or
     * <code>null</code> if unknown
     */
    @Override
    public Timestamp getLastModified() {
        return fLastModified;
    }
    
    /**
     * Get the maximum age in seconds for client-side caching.
     * <p>
     * Positive value =&gt; resource may be cached, 0 =&gt; resource is not cached. The default value is
     * {@link ResourceUtils#maxAgeDefault()}.
     * </p>
     * 
     * @return  the maximum age
     */
    @Override
    public int getMaxAge() {
        return fMaxAge;
    }
    
    /**
     * Sets the entity tag, e.g. a revision number, a hash or a timestamp.
     * 
     * @param eTag  the entity tag
     */
    public void setETag(String eTag) {
        fETag = eTag;
    }
    
    /**
     * Set the the server timestamp of the last modification of this resource.
     * 
     * @param lastModified time stamp of last modification
     */
    public void setLastModified(Timestamp lastModified) {
        fLastModified = lastModified;
    }
    
    /**
     * Set the maximum age in seconds for client-side caching.
     * <p>
     * Positive value =&gt; resource may be cached, 0 =&gt; resource is not cached. The default value is
     * {@link ResourceUtils#maxAgeDefault()}.
     * </p>
     * 
     * @param maxAge  the maximum age
     */
    public void setMaxAge(int maxAge) {
        fMaxAge = maxAge;
    }
    
    @Override
    public List<String> getVaryHeaders() {
        return VARY_HEADERS;
    }
    
    /**
     * Only level 0 is filtered by _profile; nested levels (level > 0) always get all attributes.
     * Ids that the resource does not know are dropped silently. The result keeps the order of the
     * _profile list. With no _profile, all attributes are returned.
     */
    protected List<IAttributeResource> getProfile(ICompositeResource compositeResource, int level) throws TeamRepositoryException, BadRequestException {
        if (level > 0)
            return compositeResource.getAttributes();
        List<IAttributeResource> profileResources = new ArrayList<IAttributeResource>();
        List<String> parameters = getProfile();
        if (parameters != null) {
            for (String parameter : parameters) {
                IAttributeResource attribute = compositeResource.getAttributeResource(parameter);
                if (attribute != null) {
                    profileResources.add(attribute);
                }
            }
        }
        else {
            profileResources.addAll(compositeResource.getAttributes());
        }
        return profileResources;
    }


    private List<String> getProfile() throws TeamRepositoryException {
        if (fProfile == null) {
            fProfile = getMappedParameters().getSeparatedParameters(URL_PARAM_PROFILE, true);
        }
        return fProfile;
    }
    
    /**
     * The _inline list is applied only at level 0, so nested resources never inline further and
     * get an empty set.
     */
    protected Set<String> getDepthProfile(int level) throws TeamRepositoryException {
    
        if (level > 0)
            return Collections.emptySet();
        return getDepthProfile();
    }
    /**
     * Never returns null; with no _inline parameter the set is empty. Duplicate ids collapse.
     */
    private Set<String> getDepthProfile() throws TeamRepositoryException {
        if (fDepthProfile == null) {
            fDepthProfile = new HashSet<String>();
            List<String> parameters = getMappedParameters().getSeparatedParameters(URL_PARAM_INLINE, true);
            if (parameters != null) {
                fDepthProfile.addAll(parameters);
            }
        }
        return fDepthProfile;
    }
    
    /**
     * Without a _meta parameter this defaults to the immutable list ["attribute"], so each
     * attribute carries only its path.
     */
    protected List<String> getMetaProfile() throws TeamRepositoryException {
        if (fMetaProfile == null) {
            fMetaProfile = getMappedParameters().getSeparatedParameters(URL_PARAM_META_PROFILE, false);
            if (fMetaProfile == null) {
                fMetaProfile = Collections.singletonList(META_PROFILE_ATTRIBUTE);
            }
        }
        return fMetaProfile;
    }
    
    //////////////////////////////////////////////////
    // Protected helper methods
    //////////////////////////////////////////////////

    protected IResourceRequest getRequest() {
        return fRequest;
    }
    
    protected RequestParameters getParameters() {
        return fRequest.getParameters();
    }
    
    /**
     * Built once, from the request parameters, the mapping and the resource type as they are on
     * first use.
     */
    protected MappedParameters getMappedParameters() throws TeamRepositoryException {
        if(fMappedParameters == null) {
            fMappedParameters = new MappedParameters(fRequest.getParameters(), getMapping(), getResource().getType(), null);
        }
        return fMappedParameters;
    }

    /**
     * The internal mapping is looked up once per instance and then reused.
     */
    protected Mapping getMapping() throws TeamRepositoryException {
        if (fMapping == null) {
            fMapping = Mapping.getInternalMapping();
        }
        return fMapping;
    }
    
    protected void log(String message, Throwable e) {
        WorkItemServicePlugin.getDefault().log(message, e);
    }

    /**
     * The representation of a failure: its HTTP status and no content.
     */
    protected IResourceRepresentation getErrorRepresentation(Exception e) {
        return new StatusResourceRepresentation(ResourceUtils.getHttpStatus(e));
    }
    
}
