// Stand-in for the host platform's IConfigurationDataDeltaElement: the changes that a process customization makes to one configuration data element (additions and modifications).
package com.ibm.team.process.common;

import java.util.List;

public interface IConfigurationDataDeltaElement {

	List<IAddElement> getAdditions();

	List<IModifyElement> getModifyElements();
}
