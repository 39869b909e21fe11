/*
 * Sort key whose path starts as one identifier and grows at the front as enclosing identifiers are
 * added.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

import java.util.ArrayList;
import java.util.List;

public class OrderIdentifier implements IOrderIdentifier {
	
	private final ArrayList<String> fIdentifierPath;
	private final boolean fAscending;
	
	public OrderIdentifier(String identifier, boolean ascending) {
		fIdentifierPath = new ArrayList<String>(1);
		
		fIdentifierPath.add(identifier);
		fAscending = ascending;
	}
	
	/**
	 * Prepends the identifier, so the order clause dc:creator{+foaf:name} ends with the path
	 * [dc:creator, foaf:name]. getIdentifierPath returns this same list rather than a copy.
	 */
	public void setParentIdentifier(String identifier) {
		fIdentifierPath.add(0, identifier);
	}

	@Override
	public List<String> getIdentifierPath() {
		return fIdentifierPath;
	}

	@Override
	public boolean ascending() {
		return fAscending;
	}
}
