package com.ibm.team.workitem.service.internal.importer.oslc;

/**
 * IAttribute encapsulates an OSLC-provided attribute.
 * Attributes in OSLC are different from attributes in 
 * RTC as the names are usually more human friendly stable.
 * The type here is the String representation of the attribute type.
 */
public interface IAttribute {
	/**
	 * @return The human-readable name of the attribute.
	 */
	public String getDisplayName();
	
	/**
	 * @return The OSLC name of the attribute.
	 */
	public String getOSLCName();
	
	/**
	 * @return The OSLC type of the attribute.
	 */
	public String getType();
}
