// Stand-in for the host platform's IAddElement: additions of a configuration delta at one place, named by the path of elements down to it.
package com.ibm.team.process.common;

import java.util.List;

public interface IAddElement {

	List<IProcessConfigurationElement> getPath();

	List<IAddition> getAdditions();
}
