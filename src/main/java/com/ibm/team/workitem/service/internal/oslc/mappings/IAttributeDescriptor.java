package com.ibm.team.workitem.service.internal.oslc.mappings;

/**
 * Describes one attribute exposed through the OSLC mappings, whether it is a work item attribute
 * or a link end point.
 */
public interface IAttributeDescriptor {
	/** If an attribute is local to an item type, the item type identifier */
	String getOwnerType();
	String getAttributeType();
	String getDisplayName();
	
	/** The identifier for the attribute. Will be used to follow persistency path so do not qualify item types */
	String getIdentifier();
	
	boolean isReadOnly();
	
	/**
	 * @return True if the result should be returned as a list
	 */
	boolean isCollection();
	
	String getNamespace();
	String getQName();

	/** The path of the attribute in the item's model; none for a link end point. */
	default String getEMFPath() {
		return null;
	}
}
