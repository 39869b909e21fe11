/*
 * Matches a change event when any comma-separated entry of its attributes string extension equals
 * one of the constructor's attribute names; an event without that extension, or with an empty
 * value, never matches.
 */
package com.ibm.team.workitem.service.internal.feed;

import com.ibm.team.repository.common.IChangeEvent;
import com.ibm.team.repository.common.TeamRepositoryException;

import java.util.Arrays;
import java.util.List;

public class AttributesMatcher implements Matcher {
	private static final String ATTRIBUTE_SEPERATOR = ",";
	private List<String> fAttributes;

	public AttributesMatcher(String... attributes) {
		fAttributes = Arrays.asList(attributes);
	}

	@Override
	public boolean matches(IChangeEvent event) throws TeamRepositoryException {
		String attributesField = event
				.getStringExtension(IActivityStreamFeed.STRING_EXTENSION_ATTRIBUTES);
		if (attributesField != null && !attributesField.isEmpty()) {
			// Entries are compared exactly, without trimming, so " b" does not equal "b".
			for (String attribute : attributesField.split(ATTRIBUTE_SEPERATOR)) {
				if (fAttributes.contains(attribute)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}
}
