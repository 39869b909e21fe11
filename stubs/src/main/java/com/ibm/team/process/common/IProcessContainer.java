// Stand-in for the host platform's process component: an item that carries process data (the process specification and its attachments by name).
package com.ibm.team.process.common;

import java.util.Map;

import com.ibm.team.repository.common.IContent;

public interface IProcessContainer {

	/** The process data contents by name, e.g. the compiled process specification. */
	Map<String, IContent> getProcessData();
}
