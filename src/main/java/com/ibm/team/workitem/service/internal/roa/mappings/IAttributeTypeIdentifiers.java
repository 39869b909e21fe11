/*
 * Shared string ids for attribute types, plus a path variable for the type, all usable directly as
 * interface constants.
 */
package com.ibm.team.workitem.service.internal.roa.mappings;

public interface IAttributeTypeIdentifiers {

	/**
	 * Braced, so VariablePath.isVariable accepts it as a segment and getVariableName returns type.
	 * Binding type to state puts state in that segment.
	 */
	public static final String TYPE_VAR = "{type}"; //$NON-NLS-1$

	public static final String COMMENT = "comment"; //$NON-NLS-1$
	public static final String LITERAL = "literal"; //$NON-NLS-1$
	public static final String ATTACHMENT = "attachment"; //$NON-NLS-1$
	
	public static final String ATTRIBUTE = "attribute"; //$NON-NLS-1$
	public static final String IMAGE = "image"; //$NON-NLS-1$
	public static final String STATE = "state"; //$NON-NLS-1$
	public static final String RESOLUTION = "resolution"; //$NON-NLS-1$
	public static final String ACTION = "action"; //$NON-NLS-1$
	
	public static final String LINK = "link"; //$NON-NLS-1$
	public static final String LINK_TYPE = "linkType"; //$NON-NLS-1$
	public static final String ENDPOINT = "endPoint"; //$NON-NLS-1$
	
	public static final String ITEM = "item"; //$NON-NLS-1$
	public static final String REPOSITORY = "repository"; //$NON-NLS-1$
	public static final String UUID = "uuid"; //$NON-NLS-1$

	
}
