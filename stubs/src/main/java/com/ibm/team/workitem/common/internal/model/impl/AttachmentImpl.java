// Stand-in for the host platform's work item model: the stored form of an attachment (a file of a project area, with its number, creator and creation date); new attachments come from IAttachment.ITEM_TYPE.createItem().
package com.ibm.team.workitem.common.internal.model.impl;

import java.sql.Timestamp;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.model.Attachment;
import com.ibm.team.workitem.common.model.IAttachment;

public class AttachmentImpl extends org.eclipse.emf.ecore.impl.EObjectImpl implements Attachment, StoredItemState {

	private UUID fItemId = UUID.generate();
	private UUID fStateId;
	private java.util.Date fModified;
	private IContributorHandle fModifiedBy;
	private IProjectAreaHandle fProjectArea;
	private UUID fContextId;
	private String fName;
	private String fDescription;
	private IContent fContent;
	private IContributorHandle fCreator;
	private Timestamp fCreationDate;
	private int fId = -1; // no number assigned yet

	public com.ibm.team.repository.common.IItemType getItemType() {
		return IAttachment.ITEM_TYPE;
	}

	public UUID getItemId() {
		return fItemId;
	}

	public void setItemId(UUID itemId) {
		fItemId = itemId;
	}

	public UUID getStateId() {
		return fStateId;
	}

	public IItemHandle getItemHandle() {
		return (IItemHandle) IAttachment.ITEM_TYPE.createItemHandle(fItemId, null);
	}

	public boolean isNewItem() {
		return fStateId == null;
	}

	public java.util.Date modified() {
		return fModified;
	}

	/** When this state was stored (null for a state not stored yet). */
	public Timestamp getModified() {
		return fModified == null ? null : new Timestamp(fModified.getTime());
	}

	public IContributorHandle getModifiedBy() {
		return fModifiedBy;
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	public void setProjectArea(IProjectAreaHandle projectArea) {
		fProjectArea = projectArea;
	}

	/** The context that grants read access: the project area's unless set. */
	public UUID getContextId() {
		return fContextId != null || fProjectArea == null ? fContextId : fProjectArea.getItemId();
	}

	public void setContextId(UUID contextId) {
		fContextId = contextId;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public String getDescription() {
		return fDescription;
	}

	public void setDescription(String description) {
		fDescription = description;
	}

	public IContent getContent() {
		return fContent;
	}

	public void setContent(IContent content) {
		fContent = content;
	}

	public IContributorHandle getCreator() {
		return fCreator;
	}

	public Object setCreator(IContributorHandle creator) {
		fCreator = creator;
		return null;
	}

	public Timestamp getCreationDate() {
		return fCreationDate;
	}

	public Object setCreationDate(Timestamp creationDate) {
		fCreationDate = creationDate;
		return null;
	}

	public int getId() {
		return fId;
	}

	public Object setId(int id) {
		fId = id;
		return null;
	}

	public void setWorkingCopy(boolean workingCopy) {
	}
}
