// Stand-in for the host platform's IAttributeType: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.identifiers;

public interface IAttributeType {
}
