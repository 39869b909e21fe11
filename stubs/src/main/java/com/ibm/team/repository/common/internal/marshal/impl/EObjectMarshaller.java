// Stand-in for the host platform's EObjectMarshaller: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.internal.marshal.impl;

public abstract class EObjectMarshaller {
}
