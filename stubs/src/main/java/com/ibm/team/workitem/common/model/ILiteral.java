// Stand-in for the host platform's ILiteral: a literal of an enumeration, with its name and identifier.
package com.ibm.team.workitem.common.model;

import java.net.URL;

public interface ILiteral {

	String getName();

	URL getIconURL();

	Identifier<? extends ILiteral> getIdentifier2();
}
