/*
 * One sort key from an order clause: a property path and whether it sorts ascending.
 */
package com.ibm.team.workitem.service.internal.oslc.query;

import java.util.List;

public interface IOrderIdentifier {
	public List<String> getIdentifierPath();
	public boolean ascending();
}
