// Stand-in for the host platform's HashCode: the SHA-1 digest of a content's bytes, in hex.
package com.ibm.team.repository.common.utils;

import java.io.IOException;
import java.io.InputStream;

public class HashCode {

	private final String fValue;

	public HashCode(String value) {
		fValue = value;
	}

	/** The hash of the bytes that the stream has left; the stream is read to its end. */
	public static HashCode createHashCode(InputStream in) throws IOException {
		HashComputingInputStream hashing = new HashComputingInputStream(in);
		byte[] buffer = new byte[8192];
		while (hashing.read(buffer) != -1) {
			// reading computes the hash
		}
		return new HashCode(hashing.getChecksum());
	}

	public String getValue() {
		return fValue;
	}
}
