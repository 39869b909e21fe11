/*
 * Validates changes to the work item types configuration data. Additions may put customAttributes
 * or attributeDefinitions containers at the root, or attributeDefinition elements into a single
 * attributeDefinitions element. Modifications are allowed only on a two-level chain of container
 * and attribute element, and may set only the name attribute. Each modify element is checked on
 * its own, and the first failing assertion throws a ProcessDataValidationException.
 */
package com.ibm.team.workitem.service.internal.delta.validators;

import com.ibm.team.process.common.IAddElement;
import com.ibm.team.process.common.IAddition;
import com.ibm.team.process.common.IConfigurationDataDeltaElement;
import com.ibm.team.process.common.IModifyElement;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.ISetAttribute;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.List;

public class WorkItemTypeDeltaValidator extends AbstractDeltaValidator {
	public WorkItemTypeDeltaValidator() {
		super("com.ibm.team.workitem.configuration.workItemTypes"); //$NON-NLS-1$
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.process.service.IConfigurationDataDeltaValidator#validateDelta(com.ibm.team.process.common.IConfigurationDataDeltaElement)
	 */
	public void validateDelta(IConfigurationDataDeltaElement configDataDeltas) throws ProcessDataValidationException, TeamRepositoryException {
		for (IAddElement addElement : configDataDeltas.getAdditions()) {
			validateAddElement(addElement);
		}
		// Unlike the enumeration and presentation validators, this one validates modify elements
		// one at a time instead of rejecting them outright.
		for (IModifyElement modifyElement : configDataDeltas.getModifyElements()) {
		    validateModifyElement(modifyElement);
		}
	}

	/**
	 * Checks that each addition adds attribute containers at the root or
	 * attribute definitions to an attributeDefinitions element.
	 * @param addElement
	 * @throws ProcessDataValidationException
	 */
	private void validateAddElement(IAddElement addElement) throws ProcessDataValidationException {
		for (IAddition addition : addElement.getAdditions()) {
			List<IProcessConfigurationElement> ancestors = getInsertionAncestors(addElement,addition.getLocation());
			// At the root level there is no ancestor chain, so errors report the parent as the
			// configuration-data id.
			if (ancestors.size() == 0) {
			    for (IProcessConfigurationElement toBeAdded : addition.getElementsToBeAdded()) {
				    assertValidAddition(toBeAdded.getName().equals("customAttributes") || //$NON-NLS-1$
				    		            toBeAdded.getName().equals("attributeDefinitions"), null, toBeAdded); //$NON-NLS-1$
	            }
        	} else {
				IProcessConfigurationElement parent = ancestors.get(ancestors.size()-1);
			    assertValidAddition(ancestors.size() == 1, parent, null);
			    // Once the size is one, index zero equals the parent. Only attributeDefinitions is
			    // accepted as a parent here; customAttributes is accepted only as a root-level
			    // addition.
			    assertValidAddition(ancestors.get(0).getName().equals("attributeDefinitions"), parent, null); //$NON-NLS-1$
				for (IProcessConfigurationElement toBeAdded : addition.getElementsToBeAdded()) {
				    assertValidAddition(toBeAdded.getName().equals("attributeDefinition"), parent, toBeAdded); //$NON-NLS-1$
				}
			}
		}
	}

	// only the name attribute of a single attribute element may be changed
	private void validateModifyElement(IModifyElement modifyElement) throws ProcessDataValidationException {
		// The list holds the path's last element plus its chain of last children down to a leaf,
		// and every element in the chain is kept whatever its children.
		List<IProcessConfigurationElement> ancestors = getModifyAncestors(modifyElement);
		// This is checked first so that get(0) and get(1) below cannot go out of range. Example:
		// [attributeDefinitions, attributeDefinition] with a childless definition gives size 2,
		// while a definition with children gives 3 and fails.
		assertModifyValidPathDepth(ancestors.size() == 2);
		IProcessConfigurationElement current = ancestors.get(0);
		// Passing null as the parent reports a wrong container against the configuration data
		// root.
		assertValidModification(current.getName().equals("customAttributes") || //$NON-NLS-1$
			                    current.getName().equals("attributeDefinitions"), null, current); //$NON-NLS-1$
		// From here on, current holds the attribute element, and it is the element named in any
		// invalid-attribute error below.
		current = ancestors.get(1);
		assertValidModification(current.getName().equals("customAttribute") || //$NON-NLS-1$
			                    current.getName().equals("attributeDefinition"), ancestors.get(0), current); //$NON-NLS-1$
		List<ISetAttribute> attributeChanges = modifyElement.getSetAttributes();
		for (ISetAttribute attributeChange : attributeChanges) {
		    // An empty set-attribute list passes. Any attribute other than name throws
		    // INVALID_ATTRIBUTE_NAME_IN_SETATTRIBUTE, naming that attribute and the element.
		    assertModifyInvalidAttribute(attributeChange.getAttributeName().equals("name"), attributeChange.getAttributeName(), current); //$NON-NLS-1$
		}
	}

}
