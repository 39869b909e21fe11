// Stand-in for the host platform's MailTemplateTestDTO: carries a request to render a notification template against a work item for a recipient.
package com.ibm.team.workitem.common.internal.rcp.dto;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.workitem.common.model.IWorkItem;

/**
 * Stores each value as set, with no check or conversion, so each getter gives null, or false for
 * isHTML, until its setter runs.
 */
public class MailTemplateTestDTO {

	private String fTemplateID;
	private String fTemplate;
	private IContributorHandle fRecipient;
	private String fRecipientRelation;
	private IContributorHandle fModifier;
	private String fChangeEventType;
	private boolean fHTML;
	private IWorkItem fWorkItem;

	public String getTemplateID() { return fTemplateID; }
	public void setTemplateID(String templateID) { fTemplateID = templateID; }
	public String getTemplate() { return fTemplate; }
	public void setTemplate(String template) { fTemplate = template; }
	public IContributorHandle getRecipient() { return fRecipient; }
	public void setRecipient(IContributorHandle recipient) { fRecipient = recipient; }
	public String getRecipientRelation() { return fRecipientRelation; }
	public void setRecipientRelation(String recipientRelation) { fRecipientRelation = recipientRelation; }
	public IContributorHandle getModifier() { return fModifier; }
	public void setModifier(IContributorHandle modifier) { fModifier = modifier; }
	public String getChangeEventType() { return fChangeEventType; }
	public void setChangeEventType(String changeEventType) { fChangeEventType = changeEventType; }
	public boolean isHTML() { return fHTML; }
	public void setHTML(boolean html) { fHTML = html; }
	public IWorkItem getWorkItem() { return fWorkItem; }
	public void setWorkItem(IWorkItem workItem) { fWorkItem = workItem; }
}
