package com.ibm.team.workitem.service.internal.delta.validators;

import com.ibm.team.process.common.IAddElement;
import com.ibm.team.process.common.IAddition;
import com.ibm.team.process.common.IModifyElement;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.service.IConfigurationDataDeltaValidator;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.workitem.service.internal.Messages;

import java.util.ArrayList;
import java.util.List;

/*
 * Base class for configuration data delta validators. Subclasses check the
 * permissible deltas by matching the names of parent and child elements.
 * 
 * In diagnostics, the parent is printed either as the element name or, when
 * there is no parent element, as the configuration data root with its id.
 */

public abstract class AbstractDeltaValidator implements IConfigurationDataDeltaValidator {
	/**
	 * The configuration data identifier.
	 */
	private String fConfigurationDataId;
	
	/**
	 * Constructor
	 * 
	 * @param configurationDataId
	 *            the configuration data identifier
	 */
	public AbstractDeltaValidator(String configurationDataId) {
		super();
		// Kept only to label the configuration data in every error message and to stand in for a
		// missing parent as the configuration-data root.
		fConfigurationDataId = configurationDataId;
	}

	/**
	 * Gets the parent of the specified IAddElement along with any necessary
	 * single-child ancestor elements.
	 * @param element an IAddElement; not <code>null</code>
	 * @param location the Addition.Location of <code>element</code>.
	 * @return a List; its zeroth element is the root of a single-child ancestry,
	 * and the last element is the direct parent; may be empty if element's
	 * path is empty.
	 */
	protected List<IProcessConfigurationElement> getInsertionAncestors(IAddElement element, IAddition.Location location) {
		List<IProcessConfigurationElement> theAncestors = new ArrayList<IProcessConfigurationElement>();
		List<IProcessConfigurationElement> path = element.getPath();
	    if (path.size() == 0) {
	    	return theAncestors;
	    }
	    // Starts from the last element of the path, the deepest one named by the delta.
	    IProcessConfigurationElement current = path.get(path.size() - 1);
	    
	    // follow the last child of each element down until an element
	    // without children is reached
	    while (current != null) {
			IProcessConfigurationElement[] children = current.getChildren();
			// For BEFORE or AFTER the new element becomes a sibling, so a final childless element
			// is not a parent and is left out; for any other location even a leaf counts as the
			// parent.
			if (children.length > 0 || isParentChildRelationship(location)) {
				theAncestors.add(current);
			}
			// Only the last child is followed, so a path such as enumeration > literal yields
			// [enumeration, literal] for an addition inside the literal, and [enumeration] for a
			// sibling of it.
			current = children.length > 0 ? children[children.length - 1] : null;
		}
		return theAncestors;
	}
	
	/**
	 * Gets the parent of the specified IModifyElement along with any necessary
	 * single-child ancestor elements.
	 * @param element an IModifyElement; not <code>null</code>
	 * @return a List; its zeroth element is the root of a single-child ancestry,
	 * and the last element is the modified element; may be empty if element's
	 * path is empty.
	 */
	protected List<IProcessConfigurationElement> getModifyAncestors(IModifyElement element) {
		List<IProcessConfigurationElement> theAncestors = new ArrayList<IProcessConfigurationElement>();
		List<IProcessConfigurationElement> path = element.getPath();
	    if (path.size() == 0) {
	    	return theAncestors;
	    }
	    IProcessConfigurationElement current = path.get(path.size() - 1);
	    
	    // follow the last child of each element down until an element
	    // without children is reached
	    while (current != null) {
	    	IProcessConfigurationElement[] children = current.getChildren();
			// Unlike insertion, every element down the chain is kept, so the modified element is
			// always the last entry.
			theAncestors.add(current);
			current = children.length > 0 ? children[children.length - 1] : null;
		}
		return theAncestors;
	}
	
	/**
	 * @param location an Addition.Location
	 * @return <code>false</code> if <code>location</code> indicates that the
	 * added element should be a sibling to the direct parent.
	 */
	private boolean isParentChildRelationship(IAddition.Location location) {
		// Any location other than BEFORE and AFTER, null included, is treated as adding a child.
		return !(location == IAddition.Location.AFTER || location == IAddition.Location.BEFORE);
	}

	/**
	 * Checks to see if must be <code>true</code>, and throws an exception if not.
	 * This method does not throw an exception if <code>must</code> is <code>true</code>.
	 * @param must a boolean
	 * @param parent the parent element specified; may be <code>null</code>.
	 * @param child the child element specified; may be <code>null</code>.
	 * @throws ProcessDataValidationException
	 */
	protected void assertValidAddition(boolean must, IProcessConfigurationElement parent, IProcessConfigurationElement child) throws ProcessDataValidationException {
		if (!must) {
			String theParentString;
			// A null parent means the addition targets the top level, so the message names the
			// configuration data itself.
			if (parent == null) {
				StringBuilder builder = new StringBuilder("<configuration-data id = \"");//$NON-NLS-1$
				builder.append(fConfigurationDataId);
				builder.append("\">");//$NON-NLS-1$
				theParentString = builder.toString();
			} else {
				StringBuilder builder = new StringBuilder("<"); //$NON-NLS-1$
				builder.append(parent.getName());
				builder.append('>');
				theParentString = builder.toString();
			}
			// A null child reports that the parent takes no children at all rather than that one
			// element is rejected; this check comes after the parent string is built because both
			// messages use it.
			if (child == null) {
				String errorMessage = NLS.bind(Messages.getServerString("AbstractDeltaValidator.CANNOT_ACCEPT_CHILDREN"), fConfigurationDataId, new Object[] { theParentString }); //$NON-NLS-1$
				throw new ProcessDataValidationException(errorMessage);
			}
			StringBuilder sb = new StringBuilder("<");//$NON-NLS-1$
			sb.append(child.getName());
			sb.append('>');
			String theChildString = sb.toString();
			// The configuration data id is bound first, then the child and parent strings, in the
			// order the message key expects.
			String errorMessage = NLS.bind(Messages.getServerString("AbstractDeltaValidator.CANNOT_ADD"), fConfigurationDataId, new Object[] { theChildString, theParentString }); //$NON-NLS-1$
			throw new ProcessDataValidationException(errorMessage);
		}
	}
	
	/**
	 * Checks to see if must be <code>true</code>, and throws an exception if not.
	 * This method does not throw an exception if <code>must</code> is <code>true</code>.
	 * @param must a boolean
	 * @param parent the parent element specified; may be <code>null</code>.
	 * @param child the child element specified; may be <code>null</code>.
	 * @throws ProcessDataValidationException
	 */
	protected void assertValidModification(boolean must, IProcessConfigurationElement parent, IProcessConfigurationElement child) throws ProcessDataValidationException {
		if (!must) {
			String theParentString;
			if (parent == null) {
				StringBuilder builder = new StringBuilder("<configuration-data id = \"");//$NON-NLS-1$
				builder.append(fConfigurationDataId);
				builder.append("\">");//$NON-NLS-1$
				theParentString = builder.toString();
			} else {
				StringBuilder builder = new StringBuilder("<");//$NON-NLS-1$
				builder.append(parent.getName());
				builder.append('>');
				theParentString = builder.toString();
			}
			if (child == null) {
				// With a null child the message reports that no modification of the parent's
				// children is allowed; subclasses pass null for both arguments to reject every
				// modification.
				String errorMessage = NLS.bind(Messages.getServerString("AbstractDeltaValidator.CANNOT_MODIFY_CHILDREN"), fConfigurationDataId, new Object[] { theParentString }); //$NON-NLS-1$
				throw new ProcessDataValidationException(errorMessage);
			}
			StringBuilder builder = new StringBuilder("<");//$NON-NLS-1$
			builder.append(child.getName());
			builder.append('>');
			String theChildString = builder.toString();
			String errorMessage = NLS.bind(Messages.getServerString("AbstractDeltaValidator.CANNOT_MODIFY"), fConfigurationDataId, new Object[] { theChildString, theParentString }); //$NON-NLS-1$
			throw new ProcessDataValidationException(errorMessage);
		}
	}
	
	/**
	 * Checks to see if must be <code>true</code>, and throws an exception if not.
	 * This method does not throw an exception if <code>must</code> is true.
	 * @param must a boolean
	 * @throws ProcessDataValidationException
	 */
	protected void assertModifyValidPathDepth(boolean must) throws ProcessDataValidationException {
	    if (!must) {
			// Raised when the chain of modified elements does not have the depth a subclass
			// expects.
			String errorMessage = NLS.bind(Messages.getServerString("AbstractDeltaValidator.PATH_ELEMENT_INCOMPLETE"), fConfigurationDataId, new Object[] {}); //$NON-NLS-1$
	    	throw new ProcessDataValidationException(errorMessage);
	    }
	}
	
	/**
	 * Checks if a modify attribute name is valid and throws an exception if not.
	 * @param must if <code>true</code>, all is well, and this method will not throw an
	 * exception, as the operation is legal
	 * @param attributeName a String
	 * @param child an IProcessConfigurationElement; not <code>null</code>
	 * @throws ProcessDataValidationException
	 */
	protected void assertModifyInvalidAttribute(boolean must, String attributeName, IProcessConfigurationElement child) throws ProcessDataValidationException {
	    if (!must) {
			// child must not be null here, because its name is read to build the message.
			String errorMessage = NLS.bind(Messages.getServerString("AbstractDeltaValidator.INVALID_ATTRIBUTE_NAME_IN_SETATTRIBUTE"), fConfigurationDataId, new Object[] {attributeName, child.getName()}); //$NON-NLS-1$
	    	throw new ProcessDataValidationException(errorMessage);
	    }
	}
}
