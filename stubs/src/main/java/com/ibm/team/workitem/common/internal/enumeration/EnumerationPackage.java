// Stand-in for the host platform's work item component: the model features of an enumeration, by which its properties are named.
package com.ibm.team.workitem.common.internal.enumeration;

import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.EcoreFactory;

public abstract class EnumerationPackage {

	public static final EnumerationPackage eINSTANCE = new EnumerationPackage() {
	};

	private static EStructuralFeature feature(String name, boolean reference) {
		// Each feature here is created on its own with only a name and its kind (reference or
		// attribute), whereas in an EMF generated package each feature belongs to its model class
		// and has its type and multiplicity set.
		EStructuralFeature feature = reference ? EcoreFactory.eINSTANCE.createEReference() : EcoreFactory.eINSTANCE.createEAttribute();
		feature.setName(name);
		return feature;
	}

	private final EStructuralFeature fProjectArea = feature("projectArea", true); //$NON-NLS-1$
	private final EStructuralFeature fIdentifier = feature("identifier", false); //$NON-NLS-1$
	private final EStructuralFeature fName = feature("name", false); //$NON-NLS-1$
	private final EStructuralFeature fExternalValue = feature("externalValue", false); //$NON-NLS-1$
	private final EStructuralFeature fDefaultLiteralId = feature("defaultLiteralId", false); //$NON-NLS-1$
	private final EStructuralFeature fUnassignedLiteralId = feature("unassignedLiteralId", false); //$NON-NLS-1$
	private final EStructuralFeature fLiterals = feature("literals", true); //$NON-NLS-1$

	public EStructuralFeature getEnumeration_ProjectArea() {
		return fProjectArea;
	}

	public EStructuralFeature getEnumeration_Identifier() {
		return fIdentifier;
	}

	public EStructuralFeature getEnumeration_Name() {
		return fName;
	}

	public EStructuralFeature getEnumeration_ExternalValue() {
		return fExternalValue;
	}

	public EStructuralFeature getEnumeration_DefaultLiteralId() {
		return fDefaultLiteralId;
	}

	public EStructuralFeature getEnumeration_UnassignedLiteralId() {
		return fUnassignedLiteralId;
	}

	public EStructuralFeature getEnumeration_Literals() {
		return fLiterals;
	}
}
