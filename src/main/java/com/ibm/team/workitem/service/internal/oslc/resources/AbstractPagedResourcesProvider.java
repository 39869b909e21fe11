/*
 * Holds the paging state shared by OSLC paged providers: page size, start index and the index of
 * the next item to read, all set from request parameters during construction. Subclasses implement
 * readNext. next wraps each item they return as a resource looked up through the handler registry
 * by the provider's resource type, and advances the next index for each non-null item. The OSLC
 * version of the request decides which parameter names are read.
 */
package com.ibm.team.workitem.service.internal.oslc.resources;

import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.OSLCIdentifiers;
import com.ibm.team.calm.foundation.common.oslc.Version;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.oslc.RTCIdentifiers;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceHandlerRegistry;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;

public abstract class AbstractPagedResourcesProvider<T extends IItem> implements IPagedResourcesProvider {

	private final String fResourceType;
	private final RequestParameters fParameters;
	private int fPageSize;
	private int fStartIndex;
	/**
	 * Absolute index of the next item; it starts equal to the start index and rises by one per
	 * item returned by next.
	 */
	private int fNextIndex;

	protected AbstractPagedResourcesProvider(String resourceType, RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		fResourceType = resourceType;
		fParameters = parameters;
		// Defaults are page size 100 and start index 0, which the version-specific initializers
		// below may replace.
		fPageSize = 100;
		updateStartIndex(0);
		updateNextIndex(fStartIndex);
		if (isVersion(OSLCCoreIdentifiers.VERSION_OSLC_CORE_20))
			initializeForCoreVersion();
		else
			initializeForOSLCV1();
	}

	private void initializeForCoreVersion() throws TeamRepositoryException, BadRequestException {
		IRequestParameter pagingParameter = fParameters.getParameter(OSLCCoreIdentifiers.PARAM_PAGING);
		// Paging requested without a size lowers the page size to 50; a page size parameter read
		// next still overrides it.
		if (pagingParameter != null && Boolean.valueOf(pagingParameter.getValue())) {
			fPageSize = 50;
		}
		IRequestParameter pageSizeParameter = fParameters.getParameter(OSLCCoreIdentifiers.PARAM_PAGE_SIZE);
		if (pageSizeParameter != null) {
			fPageSize = ResourceUtils.getInteger(pageSizeParameter.getValue());
		}
		IRequestParameter startIndexParameter = getParameters().getParameter(RTCIdentifiers.PARAM_START_INDEX);
		if (startIndexParameter != null) {
			// The next index is reset along with the start index, so that next minus start counts
			// the items read in this page from zero.
			updateStartIndex(ResourceUtils.getInteger(startIndexParameter.getValue()));
			updateNextIndex(fStartIndex);
		}
	}

	private void initializeForOSLCV1() throws TeamRepositoryException, BadRequestException {
		IRequestParameter pageSizeParameter = fParameters.getParameter(OSLCIdentifiers.PARAM_PAGE_SIZE);
		if (pageSizeParameter != null) {
			fPageSize = ResourceUtils.getInteger(pageSizeParameter.getValue());
		}
		IRequestParameter startIndexParameter = fParameters.getParameter(RTCIdentifiers.PARAM_START_INDEX);
		if (startIndexParameter != null) {
			updateStartIndex(ResourceUtils.getInteger(startIndexParameter.getValue()));
			updateNextIndex(fStartIndex);
		}
	}

	protected RequestParameters getParameters() {
		return fParameters;
	}

	@Override
	public int getPageSize() throws TeamRepositoryException, BadRequestException {
		return fPageSize;
	}

	@Override
	public int getStartIndex() throws TeamRepositoryException, BadRequestException {
		return fStartIndex;
	}

	protected void updateStartIndex(int startIndex) {
		fStartIndex = startIndex;
	}

	@Override
	public int getNextIndex() throws TeamRepositoryException, BadRequestException {
		return fNextIndex;
	}

	protected void updateNextIndex(int nextIndex) {
		fNextIndex = nextIndex;
	}

	@Override
	public IResolvedResult<IResource> next() throws TeamRepositoryException, BadRequestException {
		final IResolvedResult<T> next = readNext();
		// The index only advances when the subclass produced an item, so an exhausted source
		// leaves it unchanged.
		if (next != null)
			updateNextIndex(getNextIndex() + 1);
		return new IResolvedResult<IResource>() {

			// Converts the raw item into a resource each time getItem is called, using the
			// registry and the resource type given at construction.
			public IResource getItem() {
				return ResourceHandlerRegistry.getInstance().getResource(fResourceType, next.getItem());
			}

			public double getScore() {
				return next.getScore();
			}

		};
	}

	protected abstract IResolvedResult<T> readNext() throws TeamRepositoryException, BadRequestException;

	/**
	 * Compares the request's OSLC version with equals; any version other than Core 2.0 falls to
	 * the OSLC V1 initializer.
	 */
	private boolean isVersion(Version version) {
		return getParameters().getOSLCVersion().equals(version);
	}

}
