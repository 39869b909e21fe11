// Stand-in for the host platform's FulltextException: a failure of the full-text index.
package com.ibm.team.fulltext.common;

public class FulltextException extends Exception {
	private static final long serialVersionUID = 1L;

	public FulltextException(String message) {
		super(message);
	}
}
