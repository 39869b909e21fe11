/*
 * Validates changes to the presentations configuration data. Each addition must insert
 * presentation elements directly into a single section element, and any modification is rejected.
 * Additions are checked first, then modifications, and the first failing base-class assertion
 * throws a ProcessDataValidationException.
 */
package com.ibm.team.workitem.service.internal.delta.validators;

import com.ibm.team.process.common.IAddElement;
import com.ibm.team.process.common.IAddition;
import com.ibm.team.process.common.IConfigurationDataDeltaElement;
import com.ibm.team.process.common.IModifyElement;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

public class PresentationDeltaValidator extends AbstractDeltaValidator {
	public PresentationDeltaValidator() {
		super("com.ibm.team.workitem.editor.configuration.presentations"); //$NON-NLS-1$
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.process.service.IConfigurationDataDeltaValidator#validateDelta(com.ibm.team.process.common.IConfigurationDataDeltaElement)
	 */
	public void validateDelta(IConfigurationDataDeltaElement configDataDeltas) throws ProcessDataValidationException, TeamRepositoryException {
		for (IAddElement addElement : configDataDeltas.getAdditions()) {
			validateAddElement(addElement);
		}
		validateModifyElement(configDataDeltas.getModifyElements());
	}

	/**
	 * Checks that each addition adds presentations to a section.
	 * @param addElement
	 * @throws ProcessDataValidationException
	 */
	private void validateAddElement(IAddElement addElement) throws ProcessDataValidationException {
		for (IAddition addition : addElement.getAdditions()) {
			// Unlike the enumeration validator, this one has no root-level case, so an empty chain
			// is an error.
			List<IProcessConfigurationElement> ancestors = getInsertionAncestors(addElement,addition.getLocation());
		    // This must run before the next line. For an empty list, ancestors.size()-1 is -1, and
		    // get would throw IndexOutOfBoundsException instead of a validation error. An empty
		    // list fails with CANNOT_ACCEPT_CHILDREN for the root.
		    assertValidAddition(ancestors.size() > 0, null, null);
			IProcessConfigurationElement parent = ancestors.get(ancestors.size()-1);
		    // A longer chain fails here before any name is checked. For example, inserting inside
		    // an existing last presentation gives [section, presentation].
		    assertValidAddition(ancestors.size() == 1, parent, null);
		    assertValidAddition(parent.getName().equals("section"), parent, null); //$NON-NLS-1$
			for (IProcessConfigurationElement toBeAdded : addition.getElementsToBeAdded()) {
			    assertValidAddition(toBeAdded.getName().equals("presentation"), parent, toBeAdded); //$NON-NLS-1$
			}
		}
	}

	// modifications are not permitted
	private void validateModifyElement(List<IModifyElement> modifyElements) throws ProcessDataValidationException {
		// Any modify element at all fails, with the configuration data root as the reported
		// parent.
		assertValidModification(modifyElements.size() == 0, null, null);
	}

}
