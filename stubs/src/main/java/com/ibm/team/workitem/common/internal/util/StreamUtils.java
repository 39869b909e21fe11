// Stand-in for the host platform's stream helpers: closes a stream and ignores the failure.
package com.ibm.team.workitem.common.internal.util;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtils {

	public static void silentClose(Closeable stream) {
		if (stream == null)
			return;
		try {
			stream.close();
		} catch (IOException e) {
			// ignored, as the name says
		}
	}

	/** Copies the rest of the input to the output; neither is closed. */
	public static void copyStream(java.io.InputStream in, java.io.OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
	}

	/** Copies the rest of the characters to the writer; neither is closed. */
	public static void copyStream(java.io.Reader in, java.io.Writer out) throws IOException {
		char[] buffer = new char[8192];
		for (int n; (n = in.read(buffer)) != -1;)
			out.write(buffer, 0, n);
	}
}
