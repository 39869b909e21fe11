// Stand-in for the host platform's IAttributeValueLabelProvider: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.attributevaluelabelprovider;

public interface IAttributeValueLabelProvider {
}
