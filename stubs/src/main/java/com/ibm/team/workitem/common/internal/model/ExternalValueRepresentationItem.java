// Stand-in for the host platform's ExternalValueRepresentationItem: an item (such as a literal) that has an external value representation.
package com.ibm.team.workitem.common.internal.model;

public interface ExternalValueRepresentationItem {

	String getExternalValue();
}
