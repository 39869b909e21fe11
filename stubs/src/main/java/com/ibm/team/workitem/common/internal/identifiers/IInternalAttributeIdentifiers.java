// Stand-in for the host platform's IInternalAttributeIdentifiers: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.internal.identifiers;

/**
 * Five work item attribute identifiers, each made with Identifier.create from a fixed name string
 * and shared as interface constants.
 */
public interface IInternalAttributeIdentifiers {
	com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IAttribute> WORKITEM_IDENTIFIER = com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.model.IAttribute.class, "identifier"); //$NON-NLS-1$
	com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IAttribute> WORKITEM_TYPE = com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.model.IAttribute.class, "workItemType"); //$NON-NLS-1$
	com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IAttribute> WORKITEM_OWNER = com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.model.IAttribute.class, "owner"); //$NON-NLS-1$
	com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IAttribute> WORKITEM_DUE_DATE = com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.model.IAttribute.class, "dueDate"); //$NON-NLS-1$
	com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.model.IAttribute> WORKITEM_CREATOR = com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.model.IAttribute.class, "creator"); //$NON-NLS-1$
}
