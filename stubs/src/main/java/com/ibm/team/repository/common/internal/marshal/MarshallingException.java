// Stand-in for the host platform's MarshallingException: declared from the calls that the work item service makes.
package com.ibm.team.repository.common.internal.marshal;

public abstract class MarshallingException {
}
