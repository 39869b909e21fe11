// Stand-in for the host platform's HashCode: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.utils;

import java.io.ByteArrayInputStream;

public abstract class HashCode {

	public static HashCode createHashCode(ByteArrayInputStream arg0) {
		return null;
	}
}
