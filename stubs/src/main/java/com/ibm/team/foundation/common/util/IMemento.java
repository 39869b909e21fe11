// Stand-in for the host platform's IMemento: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common.util;

public interface IMemento {
	String getType();
	void putTextData(String arg0);
}
