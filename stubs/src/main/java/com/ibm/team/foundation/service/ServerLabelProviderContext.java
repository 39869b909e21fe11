// Stand-in for the host platform's ServerLabelProviderContext: declared from the calls that the work item service makes.
package com.ibm.team.foundation.service;

public class ServerLabelProviderContext {

	private final int fHint;

	public ServerLabelProviderContext(int hint) {
		fHint = hint;
	}

	public int getHint() {
		return fHint;
	}

	/** How long a text the caller wants: 0 short, 1 normal, 2 long. */
	public int getTextHint() {
		return fHint;
	}
}
