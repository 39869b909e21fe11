/*
 * Checks whether a work item description, summary or comment text fits within its size limit and
 * reports the outcome as a validation DTO. Each of the three REST entry points hands the request
 * value to one constant of the nested enum. That constant sanitizes the text as XML and runs the
 * shared item validator on the sanitized form. Only a string-size error status turns into an
 * invalid result carrying the overflow; any other status, or null or empty input, yields a valid
 * result. No state is kept between calls.
 */
package com.ibm.team.workitem.service.internal.rest;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.repository.common.IType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.validation.IItemValidator;
import com.ibm.team.repository.common.validation.IStringSizeConstraintErrorStatus;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.workitem.common.internal.rest.IWorkItemValidationRestService;
import com.ibm.team.workitem.common.internal.util.Utils;
import com.ibm.team.workitem.common.internal.validation.dto.ValidationFactory;
import com.ibm.team.workitem.common.internal.validation.dto.ValidationResultDTO;
import com.ibm.team.workitem.common.model.IComment;
import com.ibm.team.workitem.common.model.IWorkItem;

import org.eclipse.core.runtime.IStatus;

/**
 * Provides validation methods for rest services.
 *
 */
public class WorkItemValidationRestService extends AbstractService implements IWorkItemValidationRestService {

	/**
	 * Each constant binds the item type and property name whose size constraint is checked;
	 * supporting another property means adding a constant with its type and property name.
	 */
	public enum WorkItemPropertySizeValidator {		
		DESCRIPTION(IWorkItem.ITEM_TYPE, IWorkItem.DESCRIPTION_PROPERTY),
		SUMMARY(IWorkItem.ITEM_TYPE, IWorkItem.SUMMARY_PROPERTY),
		COMMENT(IComment.HELPER_TYPE, IComment.CONTENT_PROPERTY);
		
		private final IType fType;
		private final String fPropertyName;

		private WorkItemPropertySizeValidator(IType type, String propertyName) {
			this.fType = type;
			this.fPropertyName = propertyName;
		}		

		/**
		 * Null or empty input skips both sanitizing and validation, so the status stays null and
		 * the result is valid. Otherwise the sanitized text, not the raw input, is validated and
		 * echoed back on failure, so reported sizes describe the sanitized form.
		 */
		public ValidationResultDTO validate(String value) {
			IStatus validationStatus = null;
			String sanitized = null;
			if(value != null && value.length() > 0) {
				sanitized = sanitize(value);	
				validationStatus = IItemValidator.INSTANCE.validateAttribute(fType, fPropertyName, sanitized);
			} 
			return createValidationDTO(validationStatus, sanitized);
		}

		/**
		 * Parses the input as XML text, sanitizes it through Utils with the flag false, and
		 * returns the sanitized XML text.
		 */
		private String sanitize(String valueString) {
			XMLString xmlString = XMLString.createFromXMLText(valueString);
			return Utils.sanitize(xmlString, false).getXMLText();
		}

		/**
		 * The result starts valid and becomes invalid only for a non-OK status that is a string
		 * size constraint error; any other non-OK status still reports valid. The size fields and
		 * validated value are filled only in the invalid case.
		 */
		private ValidationResultDTO createValidationDTO(IStatus validationStatus, String validatedValue) {
			ValidationResultDTO validation = ValidationFactory.eINSTANCE.createValidationResultDTO();
			validation.setValid(true);
			if (validationStatus != null && !validationStatus.isOK()
					&& validationStatus instanceof IStringSizeConstraintErrorStatus) {
				IStringSizeConstraintErrorStatus error = (IStringSizeConstraintErrorStatus) validationStatus;
				validation.setValid(false);
				validation.setExceededSizeInBytes(calculateExceededBytes(error));
				validation.setMaxSizeInBytes(error.getMaxSize());
				validation.setValidatedValue(validatedValue);
			}
			return validation;
		}

		/**
		 * Example: current size 5200 bytes with a maximum of 5000 gives 200 exceeded bytes.
		 */
		private long calculateExceededBytes(IStringSizeConstraintErrorStatus error) {
			return error.getCurrentSizeInBytes()-error.getMaxSize();
		}
	}
	
	/**
	 * parms.value is passed through unchanged, so a request without a value gets a valid result.
	 */
	@Override
	public ValidationResultDTO postIsDescriptionValid(ParmsPostIsWorkItemPropertyValid parms)
			throws TeamRepositoryException {
		return WorkItemPropertySizeValidator.DESCRIPTION.validate(parms.value);
	}

	@Override
	public ValidationResultDTO postIsSummaryValid(ParmsPostIsWorkItemPropertyValid parms)
			throws TeamRepositoryException {
		return WorkItemPropertySizeValidator.SUMMARY.validate(parms.value);
	}

	@Override
	public ValidationResultDTO postIsCommentValid(ParmsPostIsWorkItemPropertyValid parms)
			throws TeamRepositoryException {	
		return WorkItemPropertySizeValidator.COMMENT.validate(parms.value);
	}

}
