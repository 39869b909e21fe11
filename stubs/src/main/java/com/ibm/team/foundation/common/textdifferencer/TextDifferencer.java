// Stand-in for the host platform's TextDifferencer: declared from the calls that the work item service makes.
package com.ibm.team.foundation.common.textdifferencer;

public abstract class TextDifferencer {

	public static class DefaultFormat {
	}

	public static Object diff(String arg0, String arg1, DefaultFormat arg2, Object arg3) {
		return null;
	}
}
