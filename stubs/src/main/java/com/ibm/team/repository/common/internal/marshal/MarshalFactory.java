// Stand-in for the host platform's MarshalFactory: hands out the marshaller that writes data objects as text.
package com.ibm.team.repository.common.internal.marshal;

import com.ibm.team.repository.common.internal.marshal.impl.EObjectMarshaller;

public class MarshalFactory {

	public static final MarshalFactory eINSTANCE = new MarshalFactory();

	/** The marshaller of that kind; the stand-in has the one for complex (data object) types. */
	public Marshaller getMarshaller(MarshallerType type) {
		return new Marshaller() {};
	}

	public Object getMarshaller(Class<?> kind) {
		return new EObjectMarshaller();
	}
}
