// Stand-in for the host platform's IExtensibleItem: declared from the calls that the work item service makes.
package com.ibm.team.repository.common;

public interface IExtensibleItem {

	String getStringExtension(String key);

	void setStringExtension(String key, String value);
}
