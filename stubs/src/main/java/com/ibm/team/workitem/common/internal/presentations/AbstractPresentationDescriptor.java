// Stand-in for the host platform's AbstractPresentationDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.presentations;

public abstract class AbstractPresentationDescriptor {
}
