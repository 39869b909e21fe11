// Stand-in for the host platform's ITemplateTypeIdentifiers: declared from the calls that the work item service makes.
package com.ibm.team.workitem.common.template;

/**
 * Declares three template item type identifiers, each built by Identifier.create from IPublicItem
 * and a fixed name.
 */
public interface ITemplateTypeIdentifiers {
	com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.internal.identifiers.IPublicItem> WORKITEM_DESCRIPTIONS = com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.internal.identifiers.IPublicItem.class, "workItems"); //$NON-NLS-1$
	com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.internal.identifiers.IPublicItem> CHANGE_REQUEST = com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.internal.identifiers.IPublicItem.class, "ChangeRequest"); //$NON-NLS-1$
	com.ibm.team.workitem.common.model.Identifier<com.ibm.team.workitem.common.internal.identifiers.IPublicItem> WORKITEM_TEMPLATE = com.ibm.team.workitem.common.model.Identifier.create(com.ibm.team.workitem.common.internal.identifiers.IPublicItem.class, "workItemTemplate"); //$NON-NLS-1$
}
