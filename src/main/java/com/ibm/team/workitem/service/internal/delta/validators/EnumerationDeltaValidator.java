/*
 * Validates changes to the enumerations configuration data. An addition may put enumeration
 * elements at the root or literal elements inside a single enumeration, and any modification is
 * rejected. Each check goes through the base-class assertions, so the first violation throws a
 * ProcessDataValidationException and stops validation.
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

public class EnumerationDeltaValidator extends AbstractDeltaValidator {
	public EnumerationDeltaValidator() {
		super("com.ibm.team.workitem.configuration.enumerations"); //$NON-NLS-1$
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.process.service.IConfigurationDataDeltaValidator#validateDelta(com.ibm.team.process.common.IConfigurationDataDeltaElement)
	 */
	public void validateDelta(IConfigurationDataDeltaElement configDataDeltas) throws ProcessDataValidationException, TeamRepositoryException {
		// Additions are checked before modifications, so a failing addition throws before any
		// modify element is looked at.
		for (IAddElement addElement : configDataDeltas.getAdditions()) {
			validateAddElement(addElement);
		}
		List<IModifyElement> modifyElements = configDataDeltas.getModifyElements();
		validateModifyElement(modifyElements);
	}

	/**
	 * Checks that each addition adds enumerations at the root or literals
	 * to an enumeration.
	 * @param addElement
	 * @throws ProcessDataValidationException
	 */
	private void validateAddElement(IAddElement addElement) throws ProcessDataValidationException {
		for (IAddition addition : addElement.getAdditions()) {
			List<IProcessConfigurationElement> ancestors = getInsertionAncestors(addElement,addition.getLocation());
			// The list is empty when the path is empty, or when the path's last element has no
			// children and the addition is placed BEFORE or AFTER it. That case is treated as the
			// root, and errors show the configuration-data id as the parent.
			if (ancestors.size() == 0) {
			    for (IProcessConfigurationElement toBeAdded : addition.getElementsToBeAdded()) {
				    assertValidAddition(toBeAdded.getName().equals("enumeration"), null, toBeAdded); //$NON-NLS-1$
	            }
        	} else {
				IProcessConfigurationElement parent = ancestors.get(ancestors.size()-1);
			    // Example: adding AFTER the last literal of an enumeration whose literals have no
			    // children drops that leaf, giving [enumeration], which passes. Adding inside that
			    // literal instead gives [enumeration, literal], which fails here.
			    assertValidAddition(ancestors.size() == 1, parent, null);
			    // With a size of one, index zero is the parent itself, so this requires the parent
			    // to be an enumeration.
			    assertValidAddition(ancestors.get(0).getName().equals("enumeration"), parent, null); //$NON-NLS-1$
				for (IProcessConfigurationElement toBeAdded : addition.getElementsToBeAdded()) {
				    assertValidAddition(toBeAdded.getName().equals("literal"), parent, toBeAdded); //$NON-NLS-1$
				}
			}
		}
	}

	// modifications are not permitted
	private void validateModifyElement(List<IModifyElement> modifyElements) throws ProcessDataValidationException {
		// A null child selects the CANNOT_MODIFY_CHILDREN message, reported against the
		// configuration data root, whenever at least one modify element exists.
		assertValidModification(modifyElements.size() == 0, null, null);
	}

}
