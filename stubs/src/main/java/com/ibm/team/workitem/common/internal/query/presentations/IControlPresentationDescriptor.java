// Stand-in for the host platform's IControlPresentationDescriptor: how the query editor presents an attribute, with configuration values by key.
package com.ibm.team.workitem.common.internal.query.presentations;

import com.ibm.team.workitem.common.expression.IQueryableAttribute;

public interface IControlPresentationDescriptor {

	IQueryableAttribute getAttribute();

	String getPresentationIdentifier();

	/** The keys of the presentation's configuration values. */
	default java.util.Collection<String> getConfigurationKeys() {
		return java.util.Collections.emptyList();
	}

	default String getConfigurationValue(String key) {
		return null;
	}

	default boolean hasConfigurationValue(String key) {
		return getConfigurationValue(key) != null;
	}

	default void setConfigurationValue(String key, String value) {
	}
}
