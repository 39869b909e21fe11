// Stand-in for the host platform's work item component: creates empty enumerations and literals.
package com.ibm.team.workitem.common.internal.enumeration;

import java.util.ArrayList;
import java.util.List;

import com.ibm.team.process.common.IProjectAreaHandle;

public class EnumerationFactory {

	public static final EnumerationFactory eINSTANCE = new EnumerationFactory();

	public Enumeration createEnumeration() {
		return new EnumerationImpl();
	}

	public Literal createLiteral() {
		return new LiteralImpl();
	}

	/** Public with a no-argument constructor, so that the repository can copy stored states field by field. */
	public static class EnumerationImpl implements Enumeration {
		private String fIdentifier, fName, fExternalValue, fDefaultLiteralId, fUnassignedLiteralId;
		private boolean fDefaultSet, fUnassignedSet;
		private IProjectAreaHandle fProjectArea;
		private final List<Literal> fLiterals = new ArrayList<Literal>();

		public String getIdentifier() { return fIdentifier; }
		public void setIdentifier(String identifier) { fIdentifier = identifier; }
		public String getName() { return fName; }
		public void setName(String name) { fName = name; }
		public String getExternalValue() { return fExternalValue; }
		public void setExternalValue(String externalValue) { fExternalValue = externalValue; }
		public List<Literal> getLiterals() { return fLiterals; }
		public void setProjectArea(IProjectAreaHandle projectArea) { fProjectArea = projectArea; }
		public IProjectAreaHandle getProjectArea() { return fProjectArea; }
		public String getDefaultLiteralId() { return fDefaultLiteralId; }
		public void setDefaultLiteralId(String id) { fDefaultLiteralId = id; fDefaultSet = true; }
		public boolean isSetDefaultLiteralId() { return fDefaultSet; }
		public String getUnassignedLiteralId() { return fUnassignedLiteralId; }
		public void setUnassignedLiteralId(String id) { fUnassignedLiteralId = id; fUnassignedSet = true; }
		public boolean isSetUnassignedLiteralId() { return fUnassignedSet; }
	
		public Object getWorkingCopy() {
			EnumerationImpl copy = new EnumerationImpl();
			copy.fIdentifier = fIdentifier;
			copy.fName = fName;
			copy.fExternalValue = fExternalValue;
			copy.fDefaultLiteralId = fDefaultLiteralId;
			copy.fUnassignedLiteralId = fUnassignedLiteralId;
			copy.fDefaultSet = fDefaultSet;
			copy.fUnassignedSet = fUnassignedSet;
			copy.fProjectArea = fProjectArea;
			copy.fLiterals.addAll(fLiterals);
			copy.fItemId = fItemId;
			copy.fStateId = fStateId;
			copy.fModified = fModified;
			return copy;
		}

		private com.ibm.team.repository.common.UUID fItemId = com.ibm.team.repository.common.UUID.generate();
		private com.ibm.team.repository.common.UUID fStateId;
		private java.util.Date fModified;

		public com.ibm.team.repository.common.UUID getItemId() { return fItemId; }
		public com.ibm.team.repository.common.UUID getStateId() { return fStateId; }
		public com.ibm.team.repository.common.IItemType getItemType() { return ITEM_TYPE; }
		public Object getOrigin() { return null; }
		public boolean hasFullState() { return true; }
		public void protect() { }
		public boolean isWorkingCopy() { return true; }
		public com.ibm.team.repository.common.IItemHandle getItemHandle() { return this; }
		public boolean sameStateId(com.ibm.team.repository.common.IAuditable other) { return other != null && java.util.Objects.equals(fStateId, other.getStateId()); }
		public boolean isComplete() { return true; }
		public boolean isNewItem() { return fStateId == null; }
		public java.util.Date modified() { return fModified; }
		public com.ibm.team.repository.common.UUID getContextId() { return fProjectArea == null ? null : fProjectArea.getItemId(); }

		/** Whether the property (a feature name of EnumerationPackage) holds a value: a list one when not empty. */
		public boolean isPropertySet(String property) {
			switch (property) {
			case "projectArea": return fProjectArea != null; //$NON-NLS-1$
			case "identifier": return fIdentifier != null; //$NON-NLS-1$
			case "name": return fName != null; //$NON-NLS-1$
			case "externalValue": return fExternalValue != null; //$NON-NLS-1$
			case "defaultLiteralId": return fDefaultSet; //$NON-NLS-1$
			case "unassignedLiteralId": return fUnassignedSet; //$NON-NLS-1$
			case "literals": return !fLiterals.isEmpty(); //$NON-NLS-1$
			default: return false;
			}
		}
}

	private static class LiteralImpl implements Literal {
		private String fIdentifier, fName, fExternalValue, fIconUrl;
		private boolean fArchived;
		private int fSequenceValue;

		public String getIdentifier() { return fIdentifier; }
		public void setIdentifier(String identifier) { fIdentifier = identifier; }
		public String getName() { return fName; }
		public void setName(String name) { fName = name; }
		public String getExternalValue() { return fExternalValue; }
		public void setExternalValue(String externalValue) { fExternalValue = externalValue; }
		public String getIconUrl() { return fIconUrl; }
		public void setIconUrl(String iconUrl) { fIconUrl = iconUrl; }
		public boolean isArchived() { return fArchived; }
		public void setArchived(boolean archived) { fArchived = archived; }
		public int getSequenceValue() { return fSequenceValue; }
	
		/**
		 * This stub ignores the argument, so getSequenceValue always returns 0, while the
		 * platform's literal stores the sequence value it is given.
		 */
		public void setSequenceValue(int arg0) {
			
		}
}
}
