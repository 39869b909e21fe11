// Stand-in for the host platform's IModifyElement: attribute changes that a configuration delta makes to the element its path ends at.
package com.ibm.team.process.common;

import java.util.List;

public interface IModifyElement {

	List<IProcessConfigurationElement> getPath();

	List<ISetAttribute> getSetAttributes();
}
