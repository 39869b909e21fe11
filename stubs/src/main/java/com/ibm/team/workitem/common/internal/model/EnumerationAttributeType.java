// Stand-in for the host platform's EnumerationAttributeType: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.model;

public abstract class EnumerationAttributeType {
}
