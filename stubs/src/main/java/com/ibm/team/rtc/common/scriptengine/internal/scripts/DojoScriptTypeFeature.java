// Stand-in for the host platform's DojoScriptTypeFeature: declared from the calls that the work item service makes.
package com.ibm.team.rtc.common.scriptengine.internal.scripts;

public abstract class DojoScriptTypeFeature {

	/** The script's source text. */
	public abstract java.io.Reader getInputReader() throws java.io.IOException;
}
