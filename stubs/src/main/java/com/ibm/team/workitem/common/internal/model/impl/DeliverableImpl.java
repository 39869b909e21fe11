// Stand-in for the host platform's work item model: the stored form of a deliverable (a release), its description kept as XML text.
package com.ibm.team.workitem.common.internal.model.impl;

import java.sql.Timestamp;

import com.ibm.team.foundation.common.text.XMLString;
import com.ibm.team.process.common.IIterationHandle;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.workitem.common.internal.model.Deliverable;
import com.ibm.team.workitem.common.model.IDeliverable;

public class DeliverableImpl extends Deliverable implements StoredItemState {

	private UUID fItemId = UUID.generate();
	private UUID fStateId;
	private java.util.Date fModified;
	private IProjectAreaHandle fProjectArea;
	private String fName;
	private String fDescription;
	private IIterationHandle fIteration;
	private IItemHandle fArtifact;
	private Timestamp fCreationDate;
	private boolean fArchived;
	private boolean fFiltered;
	private int fSequenceValue = -1; // none assigned yet

	public com.ibm.team.repository.common.IItemType getItemType() {
		return IDeliverable.ITEM_TYPE;
	}

	public UUID getItemId() {
		return fItemId;
	}

	public Object setItemId(UUID itemId) {
		fItemId = itemId;
		return null;
	}

	public UUID getStateId() {
		return fStateId;
	}

	public IItemHandle getItemHandle() {
		return (IItemHandle) IDeliverable.ITEM_TYPE.createItemHandle(fItemId, null);
	}

	public boolean isNewItem() {
		return fStateId == null;
	}

	public java.util.Date modified() {
		return fModified;
	}

	public IProjectAreaHandle getProjectArea() {
		return fProjectArea;
	}

	public void setProjectArea(IProjectAreaHandle projectArea) {
		fProjectArea = projectArea;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	public XMLString getHTMLDescription() {
		return fDescription == null ? null : XMLString.createFromXMLText(fDescription);
	}

	public void setHTMLDescription(XMLString description) {
		fDescription = description == null ? null : description.getXMLText();
	}

	public IIterationHandle getIteration() {
		return fIteration;
	}

	public void setIteration(IIterationHandle iteration) {
		fIteration = iteration;
	}

	public IItemHandle getArtifact() {
		return fArtifact;
	}

	public Timestamp getCreationDate() {
		return fCreationDate;
	}

	public void setCreationDate(Timestamp creationDate) {
		fCreationDate = creationDate;
	}

	public boolean isArchived() {
		return fArchived;
	}

	public void setArchived(boolean archived) {
		fArchived = archived;
	}

	public Object isFiltered() {
		return Boolean.valueOf(fFiltered);
	}

	public void setFiltered(Boolean filtered) {
		fFiltered = Boolean.TRUE.equals(filtered);
	}

	public int getSequenceValue() {
		return fSequenceValue;
	}

	public void setSequenceValue(int sequenceValue) {
		fSequenceValue = sequenceValue;
	}

	private UUID fContextId;

	/** The context that grants read access: the project area's by default. */
	public UUID getContextId() {
		return fContextId;
	}

	public void setContextId(UUID contextId) {
		fContextId = contextId;
	}

	/** When this state was stored (null for a state not stored yet). */
	public Timestamp getModified() {
		return fModified == null ? null : new Timestamp(fModified.getTime());
	}

	/** IDeliverable names it again, so it is answered here: a copy of this state to change. */
	public Object getWorkingCopy() {
		return StoredItemState.super.getWorkingCopy();
	}
}
