package com.ibm.team.workitem.service.internal.oslc;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;

/**
 * Contains the context objects that are passed around the implementation of OSLC services. Specifically, it contains the actual
 * path of the resource and the pattern path it was matched against.
 * 
 */
public class ResourceContext {
    private final IPath fActualPath;
    private final IPath fPatternPath;

    private Map<String, String> fVariables;

    public ResourceContext(IPath actualPath, IPath patternPath) {
        fActualPath = actualPath;
        fPatternPath = patternPath;

        // Path variables are resolved by segment index, so both paths must have the same number of
        // segments or the lookup would be misaligned.
        Assert.isLegal(actualPath.segmentCount() == patternPath.segmentCount());
    }

    /**
     * Returns the value of the OSLC template path variable with the given name from the context of this resource. For example, if
     * the resource being accessed is identified by the HTTP request URL <tt>../{project_uuid}/defects/{defect_id}</tt>, and the
     * actual request URL is <tt>../project-uuid1/defects/defect-id-1</tt>, then a call to {@link #getPathVariable(String)} with
     * the name <tt>defect_id</tt> will return <tt>defect-id-1.</tt>
     * 
     * @param name
     *            The name of the variable whose value is needed.
     * @return The variable value, or <code>null</code> if it is not part of this resource's request URL.
     */
    public String getPathVariable(String name) {
        // The variable table is built on first use and cached. The paths are final, so it never
        // goes stale. Concurrent first calls may each build it.
        if (fVariables == null) {
            fVariables = new HashMap<String, String>();
            for (int i = 0; i < fPatternPath.segmentCount(); i++) {
                String segment = fPatternPath.segment(i);
                String variableName = VariablePath.getVariableName(segment);
                if (variableName != null) {
                    // This takes the value at the same index in the actual path. For example,
                    // pattern {a}/defects/{b} against x/defects/7 gives a=x and b=7.
                    String variableValue = getPath().segment(i);
                    fVariables.put(variableName, variableValue);
                }
            }
        }
        return fVariables.get(name);
    }

    /**
     * Returns this resource's parent resource, or <tt>null</tt>.
     * 
     * @return the parent resource, or <tt>null</tt>.
     * 
     * @throws TeamRepositoryException
     * @throws BadRequestException
     */
    public IResource getParentResource() throws TeamRepositoryException, BadRequestException {

        IPath path = getPath();
        IResource resource = null;

        // The walk drops one segment at a time until some ancestor resolves to a resource. It
        // returns null once the root, with zero segments, is reached without a match.
        while( (resource == null || resource instanceof IErrorResource) && path.segmentCount() > 0 ) {
            path = path.removeLastSegments(1);
            resource = ResourceHandlerRegistry.getInstance().getResource(path, RequestParameters.EMPTY);
        }

        return resource instanceof IErrorResource ? null : resource;
    }

    /**
     * Returns the actual path under which the resource can be found (like <tt>/12345/defects/12243,</tt>).
     * 
     * @return The actual path.
     */
    public IPath getPath() {
        return fActualPath;
    }

    /**
     * Creates context for a child resource with the given name segment.
     * 
     * @param name a path segment representing this resource from the parent.
     * @return the context for the given resource.
     */
    public ResourceContext createChildContext(String name) {
        // The same literal name is appended to both paths, so the segment counts stay equal and
        // the constructor's check still holds.
        return new ResourceContext(fActualPath.append(name), fPatternPath.append(name));
    }
}
