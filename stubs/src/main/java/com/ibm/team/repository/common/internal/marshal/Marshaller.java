// Stand-in for the host platform's Marshaller: writes an object to bytes and reads it back (the stand-in keeps the objects in memory).
package com.ibm.team.repository.common.internal.marshal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public abstract class Marshaller {

	/** The marshalled objects by the key that their bytes hold: the stand-in keeps them in memory instead of writing their XML. */
	private static final java.util.Map<String, Object> MARSHALLED = new java.util.concurrent.ConcurrentHashMap<String, Object>();

	/** Writes the object: a copy of it is kept, and its key is what is written. */
	public void marshalObjectToOutputStream(Object arg0, ByteArrayOutputStream arg1) throws MarshallingException {
		String key = com.ibm.team.repository.common.UUID.generate().getUuidValue();
		MARSHALLED.put(key, copy(arg0));
		arg1.write(key.getBytes(java.nio.charset.StandardCharsets.US_ASCII), 0, key.length());
	}

	/** Reads back a copy of the object that the bytes name. */
	public Object demarshalInputStreamToObject(ByteArrayInputStream arg0) throws MarshallingException {
		String key = new String(arg0.readAllBytes(), java.nio.charset.StandardCharsets.US_ASCII);
		Object object = MARSHALLED.get(key);
		if (object == null)
			throw new MarshallingException("Not marshalled here: " + key, null); //$NON-NLS-1$
		return copy(object);
	}

	private static Object copy(Object object) {
		return object instanceof org.eclipse.emf.ecore.EObject && !com.ibm.team.repository.common.ItemProxy.isItemProxy(object) ? org.eclipse.emf.ecore.util.EcoreUtil.copy((org.eclipse.emf.ecore.EObject) object) : object;
	}
}
