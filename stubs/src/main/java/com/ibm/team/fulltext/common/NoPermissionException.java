// Stand-in for the host platform's NoPermissionException: the full-text index refused an operation to the caller.
package com.ibm.team.fulltext.common;

public class NoPermissionException extends com.ibm.team.fulltext.common.FulltextException {
	private static final long serialVersionUID = 1L;

	public NoPermissionException(String message) {
		super(message);
	}
}
