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
}
