/*
 * Holds one mapped work-item attribute: its title, qualified name, project area, value set and
 * value mapping, all in public fields.
 */
package com.ibm.team.workitem.service.internal.importer;

public class Attribute {

	public String fTitle;
	public String fLocalName;
	public String fNameSpaceUri;
	public String fProjectArea;
	public String fValueSet;
	public Mapping.ValueMapping fValueMap;
	
	
	public Attribute() {}
	
	public Attribute(String title, String localName, String nameSpaceUri, String valueSet, Mapping.ValueMapping valueMap) {
		fTitle = title;
		fLocalName = localName;
		fNameSpaceUri = nameSpaceUri;
		fValueSet = valueSet;
		fValueMap = valueMap;
	}
}
