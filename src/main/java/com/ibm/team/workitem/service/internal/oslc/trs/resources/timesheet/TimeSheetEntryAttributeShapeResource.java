/*
 * Describes the shape of a time sheet entry attribute and supplies the project area's time codes
 * as its allowed values. When the requested property is the allowed-value property and the project
 * area has at least one time code, each code's label becomes a value resource in a simple
 * collection. Every other case goes to AttributeShapeResource, including an empty or null time
 * code list.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.timesheet;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.calm.foundation.common.oslc.OSLCCoreIdentifiers;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IAttributeResource;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.resources.AttributeShapeResource;
import com.ibm.team.workitem.service.internal.oslc.resources.SimpleCollectionResource;

import java.util.ArrayList;
import java.util.List;

public class TimeSheetEntryAttributeShapeResource extends
		AttributeShapeResource {

	private IWorkItemCommon fWorkItemCommon;
	
	public TimeSheetEntryAttributeShapeResource(ResourceContext context, IAttributeResource attributeResource,
			IProjectAreaHandle handle, IWorkItemCommon workItemCommon) throws TeamRepositoryException, BadRequestException {
		super(context, null, attributeResource, handle);
		fWorkItemCommon = workItemCommon;
	}

	public IResource getChildResource(IAttributeResource attributeResource,
			RequestParameters parameters) throws TeamRepositoryException,
			BadRequestException {
		Property property = attributeResource.getDescriptor().getProperty(parameters.getOSLCVersion());
		// Both the requested property and the described attribute's property must resolve for the
		// request's OSLC version; if either is null the superclass handles the request.
		Property attrProperty = fAttributeResource.getDescriptor().getProperty(parameters.getOSLCVersion());
		
		if (property != null && attrProperty != null) {
			if(OSLCCoreIdentifiers.SHAPE_PROPERTY_ALLOWED_VALUE.equals(property)) {
				// fProjectAreaHandle is inherited and holds the handle given to the constructor,
				// so the codes are those of that project area.
				List<IWorkItemCommon.ITimeCode> timeCodeList = fWorkItemCommon.getTimeCodes(fProjectAreaHandle);
				if (timeCodeList != null && !timeCodeList.isEmpty()) {
					List<IResource> resourceList = new ArrayList<IResource>();
					for (IWorkItemCommon.ITimeCode timeCodeItem : timeCodeList ) {
						
						// Labels keep the order of the returned time code list; two codes with the
						// same label give two equal entries.
						resourceList.add(getResource(attributeResource, timeCodeItem.getTimeCodeLabel()));
					}
					return new SimpleCollectionResource(null, null, resourceList);
				}
				
			} 
		}
		return super.getChildResource(attributeResource, parameters);
		
	}

}
