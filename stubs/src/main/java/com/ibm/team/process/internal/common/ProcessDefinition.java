// Stand-in for the host platform's ProcessDefinition: the item class of a stored process definition (process id, name, summary, context id and its process data contents by key), made by IProcessDefinition.ITEM_TYPE.createItem(); the item store copies it field by field.
package com.ibm.team.process.internal.common;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import com.ibm.team.process.common.IDescription;
import com.ibm.team.process.common.IProcessDefinition;
import com.ibm.team.repository.common.IAuditable;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;

public class ProcessDefinition implements IProcessDefinition {

	private UUID fItemId = UUID.generate();
	private UUID fStateId;
	private UUID fContextId;
	private Date fModified;
	private String fProcessId;
	private String fName;
	private String fSummary;
	private LinkedHashMap<String, IContent> fProcessData = new LinkedHashMap<String, IContent>();

	public UUID getItemId() {
		return fItemId;
	}

	public UUID getStateId() {
		return fStateId;
	}

	public IItemType getItemType() {
		return ITEM_TYPE;
	}

	public Object getOrigin() {
		return null;
	}

	public boolean hasFullState() {
		return true;
	}

	public UUID getContextId() {
		return fContextId;
	}

	public void setContextId(UUID contextId) {
		fContextId = contextId;
	}

	public String getProcessId() {
		return fProcessId;
	}

	public void setProcessId(String processId) {
		fProcessId = processId;
	}

	public String getName() {
		return fName;
	}

	public void setName(String name) {
		fName = name;
	}

	/** The description: its summary is this definition's own; it has no details. */
	public IDescription getDescription() {
		return new IDescription() {
			public IContent getDetails() {
				return null;
			}

			public String getSummary() {
				return fSummary;
			}

			public void setSummary(String summary) {
				fSummary = summary;
			}
		};
	}

	public Map<String, IContent> getProcessData() {
		return fProcessData;
	}

	public Date modified() {
		return fModified;
	}

	public boolean isNewItem() {
		return fStateId == null;
	}

	public boolean isWorkingCopy() {
		return true;
	}

	public boolean isComplete() {
		return true;
	}

	public boolean isPropertySet(String property) {
		return true;
	}

	public void protect() {
	}

	public boolean sameStateId(IAuditable other) {
		return other != null && fStateId != null && fStateId.equals(other.getStateId());
	}

	public IItemHandle getItemHandle() {
		return ITEM_TYPE.createItemHandle(fItemId, fStateId);
	}

	/** A copy with the same ids and fields, its own process data map. */
	public Object getWorkingCopy() {
		ProcessDefinition copy = new ProcessDefinition();
		copy.fItemId = fItemId;
		copy.fStateId = fStateId;
		copy.fContextId = fContextId;
		copy.fModified = fModified;
		copy.fProcessId = fProcessId;
		copy.fName = fName;
		copy.fSummary = fSummary;
		copy.fProcessData = new LinkedHashMap<String, IContent>(fProcessData);
		return copy;
	}
}
