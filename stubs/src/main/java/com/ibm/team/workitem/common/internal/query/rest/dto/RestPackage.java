// Stand-in for the host platform's RestPackage: the names of the features of the query DTOs, as their JSON keys.
package com.ibm.team.workitem.common.internal.query.rest.dto;

public abstract class RestPackage {

	public static final RestPackage eINSTANCE = new RestPackage() {
	};

	/**
	 * Each call makes a new EAttribute that belongs to no EClass, so two calls never return the
	 * same object, unlike a generated EMF package, which returns one shared feature.
	 */
	private static org.eclipse.emf.ecore.EAttribute feature(String name) {
		org.eclipse.emf.ecore.EAttribute attribute = org.eclipse.emf.ecore.EcoreFactory.eINSTANCE.createEAttribute();
		attribute.setName(name);
		return attribute;
	}

	public org.eclipse.emf.ecore.EAttribute getUIItemDTO_Id() {
		return feature("id"); //$NON-NLS-1$
	}

	public org.eclipse.emf.ecore.EAttribute getUIItemDTO_ItemType() {
		return feature("itemType"); //$NON-NLS-1$
	}

	public org.eclipse.emf.ecore.EAttribute getUIItemDTO_Arguments() {
		return feature("arguments"); //$NON-NLS-1$
	}

	public org.eclipse.emf.ecore.EAttribute getExpressionDTO_Attribute() {
		return feature("attribute"); //$NON-NLS-1$
	}

	public org.eclipse.emf.ecore.EAttribute getExpressionDTO_Operator() {
		return feature("operator"); //$NON-NLS-1$
	}

	public org.eclipse.emf.ecore.EAttribute getExpressionDTO_Values() {
		return feature("values"); //$NON-NLS-1$
	}

	public org.eclipse.emf.ecore.EAttribute getQueryDTO_ItemId() {
		return feature("itemId"); //$NON-NLS-1$
	}

	public org.eclipse.emf.ecore.EAttribute getQueryDTO_Expression() {
		return feature("expression"); //$NON-NLS-1$
	}
}
