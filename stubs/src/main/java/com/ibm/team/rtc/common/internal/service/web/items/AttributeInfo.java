// Stand-in for the host platform's AttributeInfo: one attribute that a web item request asks for, by its identifier.
package com.ibm.team.rtc.common.internal.service.web.items;

public class AttributeInfo {

	private final String fIdentifier;

	public AttributeInfo(String identifier) {
		fIdentifier = identifier;
	}

	public String getIdentifier() {
		return fIdentifier;
	}
}
