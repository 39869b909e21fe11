// Stand-in for the host platform's TemplateTestInstance: a request to render a notification template (MailTemplateTestDTO) in typed form.
package com.ibm.team.workitem.common.internal.emailtemplates;

import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.internal.rcp.dto.MailTemplateTestDTO;
import com.ibm.team.workitem.common.model.IWorkItem;

public class TemplateTestInstance {

	/** The change that a work item change template is rendered for. */
	public enum ChangeEventType {
		WORKITEM_CREATION, WORKITEM_CHANGED, WORKITEM_NEW_COMMENTS
	}

	private final MailTemplateTestDTO fDTO;
	private final ChangeEventType fChangeEvent;
	private final Recipient.Relation fRelation;

	private TemplateTestInstance(MailTemplateTestDTO dto, ChangeEventType changeEvent, Recipient.Relation relation) {
		fDTO = dto;
		fChangeEvent = changeEvent;
		fRelation = relation;
	}

	/** Reads the request; an unknown change event type or relation name fails. */
	public static TemplateTestInstance fromDTO(MailTemplateTestDTO dto) throws TeamRepositoryException {
		try {
			ChangeEventType type = dto.getChangeEventType() == null ? null : ChangeEventType.valueOf(dto.getChangeEventType());
			Recipient.Relation relation = dto.getRecipientRelation() == null ? Recipient.Relation.UNKNOWN : Recipient.Relation.valueOf(dto.getRecipientRelation());
			return new TemplateTestInstance(dto, type, relation);
		} catch (IllegalArgumentException e) {
			throw new TeamRepositoryException(e.getMessage(), e);
		}
	}

	public String getTemplateID() { return fDTO.getTemplateID(); }
	public String getTemplate() { return fDTO.getTemplate(); }
	public ChangeEventType getChangeEvent() { return fChangeEvent; }
	public IWorkItem getWorkItem() { return fDTO.getWorkItem(); }
	public IContributorHandle getModifier() { return fDTO.getModifier(); }
	public IContributorHandle getRecipient() { return fDTO.getRecipient(); }
	public Recipient.Relation getRecipientRelation() { return fRelation; }
	public boolean isHTML() { return fDTO.isHTML(); }
}
