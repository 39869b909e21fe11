/*
 * Builds the base listing of enumerations for a tracked resource set. getBaseItems walks every
 * project area and collects its persisted enumerations from the enumeration service. Unless the
 * _dbOnly request parameter is true, it also collects the enumerations declared in the project
 * area's process configuration, then returns all of them sorted as project-area id and identifier
 * pairs. createResolvedResult turns such a pair back into an EnumerationBaseResource wrapped as a
 * resolved result. getCacheUniqueId supplies a key that is distinct per class.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.enumeration;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.IEnumerationService;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.util.EnumerationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EnumerationBaseCollection extends AbstractProcessBaseCollection {

	private final IEnumerationService fEnumerationService;

	/**
	 * Adapts an EnumerationBaseResource to the IResolvedResult shape; getScore is fixed at 0, so
	 * no relevance value is carried with the item.
	 */
	private class EnumerationResourceResolvedResult implements IResolvedResult<IResource> {

		private EnumerationBaseResource fEnumeration;
		
		public EnumerationResourceResolvedResult(EnumerationBaseResource enumeration) {
			fEnumeration = enumeration;
		}
		
		@Override
		public EnumerationBaseResource getItem() {
			return fEnumeration;
		}

		@Override
		public double getScore() {
			return 0;
		}
		
	}

	// If this parameter is set on the request, only persisted enumerations are returned
	// (enumerations defined in the process configuration are skipped).
	public static final Property DB_ONLY = new Property("_dbOnly"); //$NON-NLS-1$
	
	public EnumerationBaseCollection(ResourceContext context, RequestParameters params,
			IAuditableServer auditableServer, IEnumerationService enumerationService,
			IRepositoryItemService repositoryService, IProcessServerService processServerService, 
			IDistributedOperationService distributedOperationService) {
		super(context, params, auditableServer, repositoryService, processServerService, 
				distributedOperationService);
		
		fEnumerationService = enumerationService;
	}
	
	@Override
	protected ArrayList<BaseItem> getBaseItems(RequestParameters parameters) throws TeamRepositoryException, BadRequestException {
		
		IRequestParameter dbParameter = parameters.getParameter(DB_ONLY);
		// Defaults to false, so a request without the parameter gathers both persisted and
		// process-defined enumerations.
		Boolean dbOnly = false;
		if (dbParameter != null){
			dbOnly = ResourceUtils.getBoolean(dbParameter.getValue());
		}
		
		ArrayList<BaseItem> enumerationBases = new ArrayList<BaseItem>();

		// The query on the project-area root model has no filter, so the loop below visits every
		// project area the query returns.
		IItemQuery query = IItemQuery.FACTORY.newInstance(BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT);
		List<IProjectAreaHandle> projectAreaHandles = getAuditableServer().<IProjectAreaHandle> getItemQueryIterator(
				query, null, null, null).toList(null);
		for (IProjectAreaHandle projectAreaHandle : projectAreaHandles) {

			// Get all persisted enumerations in the projectArea
			Enumeration[] persistedEnumerations = fEnumerationService.resolveEnumerations(projectAreaHandle);
			for (int i = 0; i < persistedEnumerations.length; i++) {
				// Each entry is keyed by the project-area UUID taken from the enumeration itself
				// plus its identifier; no de-duplication is done, so a pair found in both sources
				// appears twice.
				enumerationBases.add(new BaseItem(persistedEnumerations[i].getProjectArea().getItemId().getUuidValue(), 
													persistedEnumerations[i].getIdentifier()));
			}

			// Process-defined enumerations come from the configuration data under the enumerations
			// configuration point; when a project area has no such data, it contributes only its
			// persisted enumerations.
			if(!dbOnly){
				// Get enumerations defined in process
				ConfigurationDataElement data = (ConfigurationDataElement) getProcessConfigurationData(projectAreaHandle,
						"com.ibm.team.workitem.configuration.enumerations"); //$NON-NLS-1$
				if (data != null) {
					List<Enumeration> enumerations = EnumerationUtil.findEnumerations(projectAreaHandle, data);
					for (Enumeration enumeration : enumerations) {
						enumerationBases.add(new BaseItem(enumeration.getProjectArea().getItemId().getUuidValue(),
								enumeration.getIdentifier()));
					}
				}
			}
		}

		// The sort key is the project-area UUID text directly followed by the identifier; for
		// example, project "_p1" with "severity" is compared as "_p1severity", so equal keys from
		// both sources end up adjacent.
		Collections.sort(enumerationBases, new Comparator<BaseItem>() {
			@Override
			public int compare(BaseItem enumeration1, BaseItem enumeration2) {
				
				final String identifier1 = new StringBuilder(String.valueOf(enumeration1.getProjectAreaId())).append(enumeration1.getId()).toString();
				final String identifier2 = new StringBuilder(String.valueOf(enumeration2.getProjectAreaId())).append(enumeration2.getId()).toString();
				
				return identifier1.compareTo(identifier2);
			}
		});
		
		
		return enumerationBases;
	}

	@Override
	protected IResolvedResult<IResource> createResolvedResult(String projectId, String itemId)
			throws TeamRepositoryException {
		
		// The two ids are handed to EnumerationBaseResource.createResource, which binds them into
		// the enumeration handler's path; that call may throw TeamRepositoryException.
		return new EnumerationResourceResolvedResult(EnumerationBaseResource.createResource(projectId, itemId));
	}

	@Override
	protected String getCacheUniqueId() {
		// The fully qualified class name keeps this collection's key apart from that of any other
		// collection class.
		return EnumerationBaseCollection.class.getName();
	}

}
