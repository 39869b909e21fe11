// Stand-in for the host platform's RestPackage: the features of the REST DTOs, by the names their JSON form uses.
package com.ibm.team.workitem.common.internal.web.rest.dto;

public abstract class RestPackage {

	public static final RestPackage eINSTANCE = new RestPackage() {
	};

	/**
	 * Each call gives a new EAttribute with no containing class, unlike a generated EMF package,
	 * which returns one shared feature.
	 */
	private static org.eclipse.emf.ecore.EAttribute attribute(String name) {
		org.eclipse.emf.ecore.EAttribute attribute = org.eclipse.emf.ecore.EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName(name);
		return attribute;
	}

	/** The features of TimeSheetEntryDTO, by the names its JSON form uses. */
	public org.eclipse.emf.ecore.EAttribute getTimeSheetEntryDTO_ItemId() {
		return attribute("itemId"); //$NON-NLS-1$
	}

	public org.eclipse.emf.ecore.EAttribute getTimeSheetEntryDTO_TimeCode() {
		return attribute("timeCode"); //$NON-NLS-1$
	}

	public org.eclipse.emf.ecore.EAttribute getTimeSheetEntryDTO_TimeCodeId() {
		return attribute("timeCodeId"); //$NON-NLS-1$
	}

	public org.eclipse.emf.ecore.EAttribute getTimeSheetEntryDTO_StartDate() {
		return attribute("startDate"); //$NON-NLS-1$
	}

	public org.eclipse.emf.ecore.EAttribute getTimeSheetEntryDTO_TimeSpent() {
		return attribute("timeSpent"); //$NON-NLS-1$
	}

	public org.eclipse.emf.ecore.EAttribute getTimeSheetEntryDTO_WorkType() {
		return attribute("workType"); //$NON-NLS-1$
	}
}
