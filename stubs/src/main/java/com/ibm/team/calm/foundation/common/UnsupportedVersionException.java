// Stand-in for the host platform's UnsupportedVersionException: thrown for a request of an OSLC version that is not served.
package com.ibm.team.calm.foundation.common;

public class UnsupportedVersionException extends Exception {
	private static final long serialVersionUID = 1L;

	public UnsupportedVersionException(Object version) {
		super("Unsupported version: " + version); //$NON-NLS-1$
	}
}
