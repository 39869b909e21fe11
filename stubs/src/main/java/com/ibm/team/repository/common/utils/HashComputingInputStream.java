// Stand-in for the host platform's HashComputingInputStream: a stream that computes the SHA-1 digest (hex) of the bytes read through it.
package com.ibm.team.repository.common.utils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashComputingInputStream extends FilterInputStream {

	private final MessageDigest fDigest;

	public HashComputingInputStream(InputStream in) {
		super(in);
		try {
			fDigest = MessageDigest.getInstance("SHA-1"); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b != -1)
			fDigest.update((byte) b);
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int n = super.read(b, off, len);
		if (n > 0)
			fDigest.update(b, off, n);
		return n;
	}

	/** The digest of the bytes read so far, in hex. */
	public String getChecksum() {
		StringBuilder hex = new StringBuilder();
		for (byte b : ((MessageDigest) cloneDigest()).digest())
			hex.append(String.format("%02x", Integer.valueOf(b & 0xff))); //$NON-NLS-1$
		return hex.toString();
	}

	private Object cloneDigest() {
		try {
			return fDigest.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
