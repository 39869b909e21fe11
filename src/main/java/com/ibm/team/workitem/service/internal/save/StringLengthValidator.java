/*
 * Save participant that checks the description, summary and comment content of every work item in
 * a save against the item validator's string size limits. The first size violation found for each
 * work item becomes an error status whose exception carries a DTO with the current size, the
 * maximum size and the property. The returned list holds those errors plus one OK status for every
 * save parameter, including parameters that are not work items.
 */
package com.ibm.team.workitem.service.internal.save;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.validation.IStringSizeConstraintErrorStatus;
import com.ibm.team.repository.service.IItemValidatorService;
import com.ibm.team.workitem.common.ISaveOperationParameter;
import com.ibm.team.workitem.common.ISaveParameter;
import com.ibm.team.workitem.common.internal.rcp.dto.RcpFactory;
import com.ibm.team.workitem.common.internal.rcp.dto.StringLengthValidationErrorDTO;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public class StringLengthValidator extends WorkItemSaveParticipant {

	/**
	 * Validator supplied by the constructor and shared by all saves this participant handles.
	 */
	private final IItemValidatorService fValidatorService;

	public StringLengthValidator(IItemValidatorService validatorService) {
		super();
		this.fValidatorService = validatorService;
	}
	
	@SuppressWarnings("nls")
	@Override
	public List<IStatus> handleNotifySave(
		ISaveOperationParameter saveOperationParameter) throws TeamRepositoryException {
	
		List<IStatus> list = new ArrayList<IStatus>();
		IStatus status;
			
		for (ISaveParameter parameter : saveOperationParameter.getSaveParameters()) {
			if(parameter.getNewState() instanceof IWorkItem){
				// Comments are validated at the property path plus ".content", but a reported
				// violation is matched on its path's first segment against the bare comments
				// property.
				status = fValidatorService.validateItem(parameter.getNewState(), new String[] {
						IWorkItem.DESCRIPTION_PROPERTY,
						IWorkItem.SUMMARY_PROPERTY,
						IWorkItem.COMMENTS_PROPERTY + ".content" });
				
				if (! status.isOK()){
					assert (status.isMultiStatus());
					// Child statuses that are not size-constraint errors are skipped. The break
					// after a match means at most one error is reported per work item, even when
					// several fields exceed their limits.
					for (IStatus childStatus : status.getChildren()) {
						if (!(childStatus instanceof IStringSizeConstraintErrorStatus)) {
							continue;
						}
						IStringSizeConstraintErrorStatus sizeStatus = (IStringSizeConstraintErrorStatus) childStatus;
						String propertyName = sizeStatus.getPropertyPath()[0];
						if (propertyName.equals(IWorkItem.DESCRIPTION_PROPERTY)) {
							list.add(getErrorStatus(sizeStatus, Messages.getClientString("StringLengthValidator.DESCRIPTION_TOO_LONG"), IWorkItem.DESCRIPTION_PROPERTY)); //$NON-NLS-1$
							break;
						} else if (propertyName.equals(IWorkItem.SUMMARY_PROPERTY)) {
							list.add(getErrorStatus(sizeStatus, Messages.getClientString("StringLengthValidator.SUMMARY_TOO_LONG"), IWorkItem.SUMMARY_PROPERTY)); //$NON-NLS-1$
							break;
						} else if (propertyName.equals(IWorkItem.COMMENTS_PROPERTY)) {
							list.add(getErrorStatus(sizeStatus, Messages.getClientString("StringLengthValidator.NEW_COMMENT_TOO_LONG"), IWorkItem.COMMENTS_PROPERTY)); //$NON-NLS-1$
							break;
						}
					}
				}
			}
			// Added for every parameter, so a failing work item contributes both its error status
			// and an OK status.
			list.add(Status.OK_STATUS);
		}
		return list;
	}
	
	/**
	 * The DTO rides on a TeamRepositoryException with an empty message, stored as the status's
	 * exception. The status has ERROR severity, the service plug-in id as its id and the fixed
	 * code 70006.
	 */
	private IStatus getErrorStatus(IStringSizeConstraintErrorStatus sizeStatus, String message, String property) {
		TeamRepositoryException e = new TeamRepositoryException("");
		StringLengthValidationErrorDTO errorData = RcpFactory.eINSTANCE
		.createStringLengthValidationErrorDTO();
		errorData.setCurrentSize(sizeStatus.getCurrentSizeInBytes());
		errorData.setMaxSize(sizeStatus.getMaxSize());
		errorData.setProperty(property);
		e.setData(errorData);
		IStatus status = new Status(IStatus.ERROR, "com.ibm.team.workitem.service", //$NON-NLS-1$
		70006,
		message, e);
		return status;
	}

}
