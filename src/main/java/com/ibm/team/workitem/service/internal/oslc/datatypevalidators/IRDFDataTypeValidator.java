/*
 * Contract for checking whether a parsed value fits an RDF data type.
 */
package com.ibm.team.workitem.service.internal.oslc.datatypevalidators;

public interface IRDFDataTypeValidator {
	public boolean isValidValue(Object value);
}
