// Stand-in for the host platform's AbstractVersionedDescriptor: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.oslc.mappings;

public abstract class AbstractVersionedDescriptor {
}
