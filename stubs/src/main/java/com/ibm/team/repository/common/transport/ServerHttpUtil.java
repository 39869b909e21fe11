// Stand-in for the host platform's server HTTP helpers: compares entity tags, weak ones included.
package com.ibm.team.repository.common.transport;

public class ServerHttpUtil {

	/** Whether two entity tags match once a weak marker (W/) and the quotes are removed. */
	public static boolean eTagsMatch(String eTag1, String eTag2) {
		return eTag1 != null && eTag2 != null && strip(eTag1).equals(strip(eTag2));
	}

	private static String strip(String eTag) {
		String s = eTag.trim();
		if (s.startsWith("W/")) //$NON-NLS-1$
			s = s.substring(2);
		if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) //$NON-NLS-1$ //$NON-NLS-2$
			s = s.substring(1, s.length() - 1);
		return s;
	}
}
