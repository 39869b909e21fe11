// Stand-in for the host platform's ICompactRenderingRepresentation: declared from the calls that the work item service makes.
package com.ibm.team.calm.foundation.common.internal.preview;

public interface ICompactRenderingRepresentation {

	String getTitle();
}
