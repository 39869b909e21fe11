// Stand-in for the host platform's HostUtil: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.transport;

import java.net.URI;

public abstract class HostUtil {

	public static boolean authorityEquiv(URI arg0, URI arg1) {
		// This stub always answers false, so no two URIs count as one authority here; the
		// platform's method compares the URIs' authorities.
		return false;
	}
}
