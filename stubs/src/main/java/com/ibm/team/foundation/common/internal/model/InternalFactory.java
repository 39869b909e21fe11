// Stand-in for the host platform's InternalFactory: creates the foundation's model objects (AsyncParam).
package com.ibm.team.foundation.common.internal.model;

public class InternalFactory {

	public static final InternalFactory eINSTANCE = new InternalFactory();

	public AsyncParam createAsyncParam() {
		return new AsyncParam();
	}
}
