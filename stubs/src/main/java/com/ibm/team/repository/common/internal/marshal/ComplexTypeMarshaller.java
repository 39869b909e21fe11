// Stand-in for the host platform's ComplexTypeMarshaller: the kind of marshaller for complex (data object) types.
package com.ibm.team.repository.common.internal.marshal;

public abstract class ComplexTypeMarshaller {
}
