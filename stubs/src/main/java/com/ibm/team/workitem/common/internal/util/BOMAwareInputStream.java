// Stand-in for the host platform's byte order mark filter: a stream that skips the byte order mark of the given charset at its start, if there is one.
package com.ibm.team.workitem.common.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.Locale;

public class BOMAwareInputStream extends PushbackInputStream {

	public BOMAwareInputStream(InputStream in, String charset) throws IOException {
		super(in, 4);
		byte[] bom = byteOrderMark(charset.toLowerCase(Locale.ROOT));
		if (bom.length == 0)
			return;
		byte[] start = new byte[bom.length];
		int n = 0, r;
		while (n < start.length && (r = in.read(start, n, start.length - n)) > 0)
			n += r;
		if (n < bom.length || !Arrays.equals(start, bom))
			unread(start, 0, n);
	}

	private static byte[] byteOrderMark(String charset) {
		if (charset.equals("utf-8")) //$NON-NLS-1$
			return new byte[] { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
		if (charset.equals("utf-16be")) //$NON-NLS-1$
			return new byte[] { (byte) 0xFE, (byte) 0xFF };
		if (charset.equals("utf-16le")) //$NON-NLS-1$
			return new byte[] { (byte) 0xFF, (byte) 0xFE };
		if (charset.equals("utf-32be")) //$NON-NLS-1$
			return new byte[] { 0, 0, (byte) 0xFE, (byte) 0xFF };
		if (charset.equals("utf-32le")) //$NON-NLS-1$
			return new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 0 };
		return new byte[0];
	}
}
