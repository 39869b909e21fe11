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

	private static class EnumerationImpl implements Enumeration {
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
			return null;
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
	
		public void setSequenceValue(int arg0) {
			
		}
}
}
