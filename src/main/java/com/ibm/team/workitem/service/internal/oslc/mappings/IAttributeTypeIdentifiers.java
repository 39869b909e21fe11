/*
 * Names the attribute type strings used to tell attribute kinds apart; TYPE_VAR holds the literal
 * placeholder "{type}" rather than an attribute type name.
 */
package com.ibm.team.workitem.service.internal.oslc.mappings;

public interface IAttributeTypeIdentifiers {
	String TYPE_VAR = "{type}";
	
	// Predefined attribute types
	String COMMENT = "comment";
	String LITERAL = "literal";
	String ATTACHMENT = "attachment";
	String ATTRIBUTE = "attribute";
	String IMAGE = "image";
	String STATE = "state";
	String RESOLUTION = "resolution";
	String ACTION = "action";
	String ITEM = "item";
	String REPOSITORY = "repository";
	String UUID = "uuid";
	String QUERY = "query";
	String SERVICE_DESCRIPTOR = "serviceDescriptor";
	String SERVICE_CATALOG = "serviceCatalog";
}
