/*
 * Pairs an actual request path with a handler's pattern path of the same length, so the pattern's
 * variable segments can be read from the actual path. It also builds URLs, child contexts and an
 * empty context from the repository URL and paths. getParentResource walks up the actual path
 * through ResourceHandlerRegistry until it finds a resource that is not an error resource.
 */
package com.ibm.team.workitem.service.internal.roa;

import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

public class ResourceContext {

	private final IPath fActualPath;
	
	private final IPath fPatternPath;
	
	private final String fRepositoryURL;
	
	/**
	 * Built lazily on the first getPathVariable call and reused afterwards; each child context
	 * builds its own.
	 */
	private Map<String, String> fVariables;
	
	/**
	 * Both paths must have the same segment count so that segment i of the pattern lines up with
	 * segment i of the actual path; otherwise Assert.isLegal throws.
	 */
	public ResourceContext(final String repositoryURL, final IPath actualPath, final IPath patternPath) {
		this.fActualPath = actualPath;
		this.fPatternPath = patternPath;
		this.fRepositoryURL = repositoryURL;
		Assert.isLegal(actualPath.segmentCount() == patternPath.segmentCount());
	}

	/**
	 * On the first call, maps each pattern segment that VariablePath names as a variable to the
	 * actual segment at the same index. For example, if pattern segment 1 is a variable named id
	 * and the actual path is workitems/42, id maps to "42". Returns null for names that are not
	 * variables.
	 */
	public String getPathVariable(final String variable) {
		if (this.fVariables == null) {
			this.fVariables = new HashMap<String, String>();
			for (int i = 0; i < this.fPatternPath.segmentCount(); i++) {
				final String name = VariablePath.getVariableName(this.fPatternPath.segment(i));
				if (name != null) {
					final String value = getPath().segment(i);
					this.fVariables.put(name, value);
				}
			}
		}
		return this.fVariables.get(variable);
	}
	
	/**
	 * Removes one trailing segment at a time and asks the registry for a resource with empty
	 * parameters. It stops at the first result that is neither null nor an error resource, or once
	 * the path is empty; for a/b/c it tries a/b, then a, then the empty path. Returns null when no
	 * attempt gave such a resource.
	 */
	public IResource getParentResource() throws TeamRepositoryException, BadRequestException {
	    IPath path = getPath();
	    IResource parent = null;
	    while ((parent == null || parent instanceof IErrorResource) && path.segmentCount() > 0) {
	        path = path.removeLastSegments(1);
	        parent = ResourceHandlerRegistry.getInstance().getResource(this.fRepositoryURL, path, RequestParameters.EMPTY);
	    }
	    return parent instanceof IErrorResource ? null : parent;
	}

	public String getRepositoryURL() {
		return this.fRepositoryURL;
	}

	public IPath getPath() {
		return this.fActualPath;
	}

	public IPath getChildPath(final String segment) {
		return getPath().append(segment);
	}

	/**
	 * Appends the same literal segment to both paths, keeping the segment counts equal as the
	 * constructor requires.
	 */
	public ResourceContext createChildContext(final String segment) {
		return new ResourceContext(this.fRepositoryURL, this.fActualPath.append(segment), this.fPatternPath.append(segment));
	}

	/**
	 * The service alias is appended directly after the repository URL with no separator, and the
	 * result ends in "/".
	 */
	public String getBaseURL() {
		return String.format("%s%s/", getRepositoryURL(), IRestService.SERVICE_ALIAS); //$NON-NLS-1$
	}

	public String getAbsoluteURI() {
		return getAbsoluteURI(getRepositoryURL(), getPath());
	}

	/**
	 * Both paths are empty, which satisfies the constructor's equal-length check and leaves no
	 * variables.
	 */
	public ResourceContext createEmptyContext() {
		final IPath emptyPath = new Path(""); //$NON-NLS-1$
		return new ResourceContext(this.fRepositoryURL, emptyPath, emptyPath);
	}

	/**
	 * Builds the repository URL, then RestService.SERVICE_ALIAS, '/' and the path's string form;
	 * no separator is inserted after the repository URL.
	 */
	public static String getAbsoluteURI(final String repositoryURL, final IPath path) {
		return String.format("%s%s/%s", repositoryURL, RestService.SERVICE_ALIAS, path.toString()); //$NON-NLS-1$
	}
	
}
