// Stand-in for the host platform's distributed data support: a failure to read, write or convert shared data.
package com.ibm.team.jfs.app.distributed;

public class DistributedOperationException extends Exception {

	private static final long serialVersionUID = 1L;

	public DistributedOperationException(Throwable cause) {
		super(cause);
	}
}
