// Stand-in for the host platform's messages of its query expressions: the host's texts are not here, so a key answers itself.
package com.ibm.team.workitem.common.internal.expression;

public class Messages {

	public static String getString(String key) {
		return key;
	}
}
