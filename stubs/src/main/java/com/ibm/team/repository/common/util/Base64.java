// Stand-in for the host platform's Base64: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.util;

public abstract class Base64 {

	/** The Base64 encoding of the bytes (no line breaks). */
	public static byte[] encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encode(bytes);
	}
}
