// Stand-in for the host platform's Marshaller: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.internal.marshal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public abstract class Marshaller {

	public void marshalObjectToOutputStream(Object arg0, ByteArrayOutputStream arg1) throws MarshallingException {
		}

	public Object demarshalInputStreamToObject(ByteArrayInputStream arg0) throws MarshallingException {
		return null;
	}
}
