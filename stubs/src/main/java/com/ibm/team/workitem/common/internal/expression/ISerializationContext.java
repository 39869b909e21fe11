// Stand-in for the host platform's ISerializationContext: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.expression;

public interface ISerializationContext {
}
