// Stand-in for the host platform's ComplexTypeMarshaller: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.internal.marshal;

public abstract class ComplexTypeMarshaller {
}
