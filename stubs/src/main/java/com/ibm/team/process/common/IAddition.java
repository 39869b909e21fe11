// Stand-in for the host platform's IAddition: elements that a configuration delta adds, and where (beside or inside the element the path ends at).
package com.ibm.team.process.common;

import java.util.List;

public interface IAddition {

	/** Where the elements go: before or after the element, else inside it. */
	enum Location {
		BEFORE, AFTER, INSIDE
	}

	Location getLocation();

	List<IProcessConfigurationElement> getElementsToBeAdded();
}
